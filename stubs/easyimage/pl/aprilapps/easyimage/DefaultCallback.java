// Small replacement of EasyImage's DefaultCallback: callbacks with empty error and cancel handling.
package pl.aprilapps.easyimage;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
