package com.veltazo.wheellauncher.wrapper;

/**
 * Common base of everything a wheel page lists: wheel items (WrapperInfo), apps, contacts,
 * contact actions, toggles and audio controls.
 */
public class WrapperBase {
}
