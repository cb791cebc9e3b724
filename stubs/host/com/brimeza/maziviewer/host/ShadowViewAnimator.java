/*
 * Stand-in for the phone's ViewAnimator (ViewSwitcher, ViewFlipper): the framework's own code.
 * Robolectric's built-in ShadowViewAnimator keeps the displayed index in a field of its own and
 * switches children without animations, while ViewSwitcher.getNextView reads the framework's index,
 * which then stays 0; so getNextView always answered the second child, even while it was shown.
 * This empty shadow, registered in robolectric.properties, replaces it: every call runs the real
 * code, as on a phone.
 */
package com.brimeza.maziviewer.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
