/*
 * Offers a choice between camera and gallery, plus a remove-photo option when the current event
 * already has a photo. Each button runs its optional callback and then closes the dialog. Remove
 * first asks the server to delete the photo and reports back only after the request finishes.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class SelectPhotoSourceButtonsDialog extends TransparentDialog {

    /**
     * Any of these may be null; a null callback is skipped and its button only dismisses.
     */
    private final Action onCamera , onGallery ,onRemove ;

    /**
     * The single action becomes the camera callback; gallery and remove get no callback.
     */
    public SelectPhotoSourceButtonsDialog(Context context,Action onMedia) {
        this(context, onMedia,null,null);
    }

    public SelectPhotoSourceButtonsDialog(Context context ,final Action onCamera,final Action onGallery,final Action onRemove) {
        super(context);

        this.onCamera = onCamera ;
        this.onGallery = onGallery ;
        this.onRemove = onRemove ;
    }

    @Override
    protected void loadUI() {
        TextView  cameraButton = findViewById(R.id.camera_btn) ;
        TextView  galleryButton = findViewById(R.id.gallery_btn) ;



        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(onCamera != null){
                    onCamera.execute();
                }

                dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(onGallery != null){
                    onGallery.execute();
                }

                dismiss();

            }
        });


        // Remove stays hidden unless the event has a non-null, non-empty photo.
        if(UserManager.INSTANCE.getCurrentUser().getEvent().getPhoto() != null && !  UserManager.INSTANCE.getCurrentUser().getEvent().getPhoto().isEmpty()){

            findViewById(R.id.remove_btn).setVisibility(View.VISIBLE);

            findViewById(R.id.remove_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The click listener is cleared before the request starts, so repeated taps
                    // cannot send more than one removal.
                    findViewById(R.id.remove_btn).setOnClickListener(null);

                    // onRemove runs only on server success; both outcomes close the dialog.
                    new ApiPostMe(getContext()).postRemovePhoto(new Action() {
                        @Override
                        public void execute() {


                            if(onRemove != null){
                                onRemove.execute();
                            }

                            dismiss();
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String errorMsg) {
                            // On failure the dialog closes without calling onRemove or showing an
                            // error.
                            dismiss();
                        }
                    });

                }
            });

        }

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_select_media_source;
    }
}
