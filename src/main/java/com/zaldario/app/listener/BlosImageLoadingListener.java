package com.zaldario.app.listener;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener with no-op callbacks; callers override the ones they need.
 */
public class BlosImageLoadingListener extends SimpleImageLoadingListener {
}
