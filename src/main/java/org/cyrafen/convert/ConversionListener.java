package org.cyrafen.convert;

/**
 * JPEG 变换进度回调。全部在变换工作线程上调用。
 */
public interface ConversionListener {

    /** done counts every item handled so far, including skipped JPEGs and failures. */
    void onProgress(int done, int remaining);

    /**
     * reasonCode is one of decode-failed, no-jpeg-encoder, name-conflict, name-alloc-failed, or
     * write-failed.
     */
    void onFileFailed(String fileName, String reasonCode);

    /** Called once when every item was handled; not called after a cancel. */
    void onFinished(int converted, int failed);

    /** Called instead of onFinished when the run was cancelled. */
    void onCancelled(int donePartial);
}
