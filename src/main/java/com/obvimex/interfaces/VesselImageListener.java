package com.obvimex.interfaces;

import com.android.volley.toolbox.ImageLoader;

/**
 * Receives a remote image loaded for a rule.
 */
public interface VesselImageListener extends ImageLoader.ImageListener {
}
