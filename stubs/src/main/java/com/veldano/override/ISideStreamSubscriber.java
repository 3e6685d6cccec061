/*
 * Stand-in for the VeldaNo host's side stream subscriber (the host is not served by any
 * registry).
 */
package com.veldano.override;

public interface ISideStreamSubscriber {

}
