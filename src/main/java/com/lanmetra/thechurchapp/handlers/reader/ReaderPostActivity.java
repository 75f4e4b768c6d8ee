package com.lanmetra.thechurchapp.handlers.reader;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * Full-screen host of a ReaderFragment: the post pager with its drawer list of posts.
 */
public class ReaderPostActivity extends FullscreenFragmentActivity {
}
