package io.teldezo.android.utils.interfaces;

/**
 * Outcome of the voice record dialog (RecordDialogHelper).
 */
public interface RecordAudioInterface {

    void audioUploadSucces(String audioUrl);

    void audioUploadError();

    void audioUploadCanceld();

    void audioRecordDeleted();
}
