package com.lanmetra.thechurchapp.handlers.common;

/**
 * Something whose content is downloaded; holds the states of that download.
 */
public interface DownloadStateHolder {
    enum DataState {
        NOT_LOADED, DOWNLOADING, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED
    }
}
