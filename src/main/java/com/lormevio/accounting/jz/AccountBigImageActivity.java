/*
 * A full-screen viewer for one record image, opened either with a data URI or with a charge or
 * auto-account id plus an image name. A data URI is view-only: the operation bar is hidden and
 * that URI is displayed. Otherwise the bar lets the user go back, delete, return the current name,
 * or replace the image from the album or another capture path. A replacement is stored through the
 * ledger, and the new name is reloaded. The caller receives its answer through the activity result
 * under RESULT_IMAGE_NAME_KEY. The loadImage and saveImage chains share imageName, imageUri and
 * saving, and update them as results arrive.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.IOException;
import java.util.List;

public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result extra holding the image name to keep; the delete button puts null here.
     */
    public static final String RESULT_IMAGE_NAME_KEY = "RESULT_IMAGE_NAME";
    private static final String EXTRA_IMAGE_NAME = "PARAM_IMAGE_NAME";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_AUTO_ACCOUNT_ID = "PARAM_AUTO_ACCOUNT_ID";
    /**
     * Request code for the album selector; onActivityResult only saves results for this code and
     * for 528.
     */
    private static final int REQUEST_SELECT_IMAGE = 4706;
    private String chargeId;
    private String autoConfigId;
    /**
     * Set in handleIntent when the intent carries a non-empty auto-account id; it decides which id
     * key onSaveInstanceState writes.
     */
    private boolean fromAutoAccount;
    private String imageName;
    private ImageView imageView;
    private Uri imageUri;
    private PictureTakerDialog pictureDialog;
    private Logger logger = new Logger();
    /**
     * True from the start of saveImage until either of its consumers runs; while set, the save
     * button only shows a toast instead of finishing.
     */
    private boolean saving;
    /**
     * True when the image came from an intent or restored data URI rather than a stored name; only
     * then is the URI kept in the saved state.
     */
    private boolean fromDataUri;

    /**
     * Builds the launch intent for a charge's image; no data URI is set, so the activity resolves
     * the image from the name.
     */
    public static Intent newChargeIntent(Context context, String chargeId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_NAME, imageName);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * Same as newChargeIntent but with an auto-account id, which makes handleIntent set
     * fromAutoAccount.
     */
    public static Intent newAutoAccountIntent(Context context, String autoAccountId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_NAME, imageName);
        intent.putExtra(EXTRA_AUTO_ACCOUNT_ID, autoAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_img);
        imageView = (ImageView) findViewById(R.id.image);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.image_change).setOnClickListener(this);
        findViewById(R.id.delete_container).setOnClickListener(this);
        findViewById(R.id.image_save).setOnClickListener(this);
        // On a fresh start the fields come from the intent. On recreation a data URI is restored
        // as is; otherwise loadImage resolves the image from the restored name.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            chargeId = savedInstanceState.getString("mChargeId");
            imageName = savedInstanceState.getString("mImageName");
            autoConfigId = savedInstanceState.getString("mAutoConfigId");
            imageUri = savedInstanceState.getParcelable("mImageUri");
            // The URI is only written to the saved state when fromDataUri was true, so a restored
            // URI means the view-only mode again.
            fromDataUri = imageUri != null;
            if (fromDataUri) {
                findViewById(R.id.rl_operate).setVisibility(View.GONE);
            }
            loadImage();
        }
        // Reloads the image whenever another screen posts a ChargeChangeEvent that concerns it;
        // the subscription is added as a disposable.
        addDisposable(JZApp.getEBus().toObservable(ChargeChangeEvent.class)
                .subscribe(new Consumer<ChargeChangeEvent>() {
                    @Override
                    public void accept(ChargeChangeEvent event) throws Exception {
                        onChargeChanged(event);
                    }
                }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * A data URI takes precedence: the id and name extras are read only when getData is null.
     */
    private void handleIntent(Intent intent) {
        imageUri = intent.getData();
        fromDataUri = imageUri != null;
        if (imageUri == null) {
            chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
            imageName = intent.getStringExtra(EXTRA_IMAGE_NAME);
            autoConfigId = intent.getStringExtra(EXTRA_AUTO_ACCOUNT_ID);
            fromAutoAccount = !TextUtils.isEmpty(autoConfigId);
        } else {
            findViewById(R.id.rl_operate).setVisibility(View.GONE);
        }
        loadImage();
    }

    /**
     * The album, take_picture and cancel ids belong to the picture dialog, which registers this
     * activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.image_change:
                showPictureDialog();
                break;
            case R.id.image_save:
                // Blocks returning a name while a new image is still being stored, because
                // imageName changes when the save completes.
                if (saving) {
                    showToast("保存图片中，请稍后...");
                } else {
                    AnalyticsUtils.onEvent(getContext(), "user_charge_download", "流水图片下载");
                    Intent intent = new Intent();
                    intent.putExtra(RESULT_IMAGE_NAME_KEY, imageName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.delete_container: {
                Intent intent = new Intent();
                // A null name in an OK result is what this screen returns for deletion.
                intent.putExtra(RESULT_IMAGE_NAME_KEY, (String) null);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.from_album: {
                // go to select album
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number", 1);
                // min size of image which will be shown; to filter tiny images (mainly icons)
                intent.putExtra("selector_min_image_size", 10000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                intent.putStringArrayListExtra("selector_initial_selected_list", null);
                // start the selector
                startActivityForResult(intent, REQUEST_SELECT_IMAGE);
                // The dialog is dismissed right after the launch; the selected path comes back
                // through onActivityResult.
                dismissPictureDialog();
                break;
            }
            case R.id.take_picture:
                CameraUtils.takePicture(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only one id is saved, under a key chosen by fromAutoAccount; the other id is left out of
        // the bundle.
        outState.putString(fromAutoAccount ? "mAutoConfigId" :
                "mChargeId", fromAutoAccount ? autoConfigId : chargeId);
        outState.putString("mImageName", imageName);
        if (fromDataUri) {
            outState.putParcelable("mImageUri", imageUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        dismissPictureDialog();
        // Cancels Picasso requests tagged with this class so none outlive the activity.
        Picasso.with(this).cancelTag(getClass());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks save nothing. A non-null observable from either branch is sent
        // through saveImage.
        if (resultCode == RESULT_OK) {
            Observable<Result<String>> observable = null;
            if (requestCode == REQUEST_SELECT_IMAGE) {
                final List<String> images = data.getStringArrayListExtra(
                        "selector_results");
                // A null selection list becomes Result.of(null), which saveImage's flatMap rejects
                // by throwing, so the error consumer runs.
                observable = Observable.just(Result.of(images == null ? null : images.get(0)));
                saveImage(observable);
            } else if (requestCode == 528) {
                observable = CameraUtils.handleResult(getApplicationContext(), requestCode, resultCode, data);
                saveImage(observable);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null event name means any image may have changed. Otherwise it reloads only if the current
     * name contains the event's name; for example, an event name "abc" matches a current name
     * "abc.webp".
     */
    public void onChargeChanged(ChargeChangeEvent chargeEvent) {
        if (chargeEvent.imageName == null || imageName != null && imageName.contains(chargeEvent.imageName)) {
            loadImage();
        }
    }

    /**
     * Stores the picked temporary image through the ledger using the current imageName, then shows
     * the stored result. The saving flag and progress dialog are reset in both outcomes.
     */
    private void saveImage(@Nullable Observable<Result<String>> observable) {
        if (observable == null) {
            return;
        }
        showToast("存储图片中，请稍后...");
        showDialog();
        // Set before subscribing so the save button is blocked even if the chain finishes quickly.
        saving = true;
        addDisposable(observable.flatMap(new Function<Result<String>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Result<String> result) throws Exception {
                if (result.isPresent()) {
                    String tempImg = result.get();
                    return DaoProvider.getInstance().getLedger().saveImage(getContext(),
                            tempImg, imageName, true, 0).toObservable();
                }
                // An absent path becomes an error, so the toast and logging in the error consumer
                // report it.
                throw new RuntimeException();
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The stored name gets the ".webp" suffix appended, e.g. an emitted "123"
                        // becomes "123.webp"; the new name's image is shown in place of the old.
                        imageName = o + ".webp";
                        // Clearing the URI is needed because loadImage only resolves a URI from
                        // the name when the field is null; otherwise the old image would load
                        // again.
                        imageUri = null;
                        loadImage();
                        saving = false;
                        dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        saving = false;
                        dismissDialog();
                        showToast("获取图片失败！");
                        new Logger().error("获取图片失败！", throwable);
                    }
                }));
    }

    /**
     * Loads the current image as a bitmap and puts it into the ImageView. Once a URI is resolved
     * it stays in imageUri, so later calls reuse it until saveImage clears it.
     */
    private void loadImage() {
        addDisposable(Observable.create(new ObservableOnSubscribe<Result<Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<Result<Bitmap>> e) throws Exception {
                try {
                    if (imageUri == null) {
                        imageUri = CameraUtils.getImageUri(AccountBigImageActivity.this, imageName);
                        if (imageUri != null) {
                            logger.debug("image url->%s", imageUri.toString());
                        }
                    }
                    // Picasso's get() loads the bitmap synchronously inside the create callback.
                    // The scheduler set by workerThreadChange determines which thread waits on it.
                    e.onNext(Result.of(Picasso.with(getApplicationContext())
                            .load(imageUri).get()));
                    e.onComplete();
                } catch (IOException ex) {
                    e.onError(ex);
                }
            }
        }).compose(JZApp.workerThreadChange())
                .subscribe(new Consumer<Result<Bitmap>>() {
                    @Override
                    public void accept(Result<Bitmap> result) throws Exception {
                        // An absent bitmap clears the view instead of keeping the previous
                        // picture.
                        imageView.setImageBitmap(result.isPresent() ? result.get() : null);
                        dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("load image failed!", throwable);
                        dismissDialog();
                    }
                }));
    }

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    private void showPictureDialog() {
        // The dialog is built once and reused; its three buttons route back to onClick.
        if (pictureDialog == null) {
            PictureTakerDialog dialog = new PictureTakerDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }
}
