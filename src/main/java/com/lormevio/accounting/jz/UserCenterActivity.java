/*
 * Lets the signed-in user edit their nickname and signature and replace their avatar, starting
 * from the fields of JZApp.getCurrentUser(). Saving compares the edited text with the stored user
 * and writes changes through the user DAO, then posts a LoginEvent and finishes. The signature
 * button sends the name and signature to the server without saving them locally. An avatar change
 * runs from the image tap through the storage permission check and the chooser dialog to the album
 * picker or camera, then through onActivityResult and handleImageResult (copy and crop) to
 * uploadUserIcon, which saves the icon the server returns. The crop output path tmp_croped.jpg is
 * built in both onActivityResult and handleImageResult and must stay the same in both.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.ToastUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UserIconData;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Also acts as the click listener for the page's buttons and for the two buttons inside the
 * chooser dialog, so onClick tells them apart by view id.
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code for the album selector; onActivityResult and handleImageResult both check it,
     * and handleImageResult uses it to decide that the picked file is copied before cropping.
     */
    private final static int REQUEST_PICK_IMAGE = 4705;
    /**
     * Matched in onRequestPermissionsResult; other request codes go to the superclass.
     */
    private final static int REQUEST_PERMISSION = 0;
    /**
     * Root view used for every findView lookup; it is set in initViews, so initViews must run
     * before loadUserInfo or any click handling.
     */
    private View contentView;

    /**
     * Built lazily on first use and then reused, so its listeners are attached only once.
     */
    private Dialog imageChooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initViews();
        loadUserInfo();
        // When any LoginEvent arrives, the current icon URL is evicted from Picasso's cache before
        // reloading, so a new icon stored under the same URL is fetched again instead of served
        // from cache.
        addDisposable(JZApp.getEBus()
        .toObservable(LoginEvent.class)
        .subscribe(new Consumer<LoginEvent>() {
            @Override
            public void accept(LoginEvent loginEvent) throws Exception {
                User user = JZApp.getCurrentUser();
                String urlStr = MoneyUtils.getImageUrl(user.getIcon());
                Picasso.with(getApplicationContext()).invalidate(Uri.parse(urlStr));
                loadUserInfo();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso requests tagged with this class in showUserIcon and uploadUserIcon, so
        // no load finishes into the views of a destroyed activity.
        Picasso.with(this)
                .cancelTag(getClass());
    }

    private void initViews(){
        contentView = findViewById(R.id.user_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewUtils.findView(contentView, R.id.user_image)
                .setOnClickListener(this);
        ViewUtils.findView(contentView, R.id.signature_container)
                .setOnClickListener(this);
        ViewUtils.findView(contentView, R.id.save_user_info)
                .setOnClickListener(this);
        ViewUtils.findView(contentView, R.id.self_signature_upload)
                .setOnClickListener(this);
        EditText editText = (EditText) ViewUtils.findView(contentView, R.id.self_signature);
        final TextView leftLen = (TextView) ViewUtils.findView(contentView, R.id.self_signature_left_len);
        // Caps the signature at 20 characters. Pasting 25 characters deletes positions 20 to 25;
        // that delete changes the text and fires afterTextChanged again with length 20, which then
        // shows 20 - 20 = 0 left.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 20) {
                    s.delete(20, s.length());
                } else {
                    leftLen.setText(String.valueOf(20 - s.length()));
                }
            }
        });
    }

    /**
     * Fills the name and signature fields from the stored user and moves the cursor to the end of
     * each; an empty stored value leaves the field as it is.
     */
    private void loadUserInfo(){
        EditText realName = (EditText) ViewUtils.findView(contentView, R.id.real_name);
        EditText signature = (EditText) ViewUtils.findView(contentView, R.id.self_signature);
        User user = JZApp.getCurrentUser();
        if (!TextUtils.isEmpty(user.getRealName())) {
            realName.setText(MoneyUtils.formatName(user.getRealName()));
            realName.setSelection(realName.length());
        }
        if (!TextUtils.isEmpty(user.getUserSignature())){
            String sig = user.getUserSignature();
            signature.setText(sig);
            signature.setSelection(sig.length());
        }

        showUserIcon(user);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_image:{
                // The chooser dialog opens only after the storage permission check.
                checkStoragePermission();
                break;
            }
            case R.id.signature_container:{
                // The container tap focuses the signature field and raises the keyboard, so the
                // whole row acts as the input.
                final EditText et = (EditText) ViewUtils.findView(contentView, R.id.self_signature);
                et.requestFocus();
                MoneyUtils.showSoftInput(et);
                break;
            }
            case R.id.self_signature_upload:{
                uploadSignature();
                AnalyticsUtils.onEvent(getContext(), "signature_push", "个性签名推送按钮");
                break;
            }
            case R.id.save_user_info:{
                saveUserInfo();
                break;
            }
            // From here on the ids belong to the chooser dialog, whose buttons are wired to this
            // listener in showImageChooser.
            case R.id.from_album:{
                Intent iPickImage = new Intent(this, ImagesSelectorActivity.class);

// max number of images to be selected
                iPickImage.putExtra("selector_max_image_number", 1);
// min size of image which will be shown; to filter tiny images (mainly icons)
                iPickImage.putExtra("selector_min_image_size", 10000);
// show camera or not
                iPickImage.putExtra("selector_show_camera", false);
// pass current selected images as the initial value
                ArrayList<String> selectedPhotos = null;
                // Passing a null list means the selector starts with nothing preselected.
                iPickImage.putStringArrayListExtra("selector_initial_selected_list", selectedPhotos);
// start the selector
                startActivityForResult(iPickImage, REQUEST_PICK_IMAGE);
                // The dialog is dismissed after the next activity is started, in both the album
                // and camera branches.
                dismissImageChooser();
                break;
            }
            case R.id.take_picture:{
                CameraUtils.takePicture(this);
                dismissImageChooser();
                break;
            }
        }
    }

    /**
     * Both fields must be non-empty before the request is sent; the reply only produces a toast,
     * and the local user record is not changed here.
     */
    private void uploadSignature(){
        EditText signature = (EditText) ViewUtils.findView(contentView, R.id.self_signature);
        EditText realName = (EditText) ViewUtils.findView(contentView, R.id.real_name);
        String rn = realName.getText().toString();
        String sign = signature.getText().toString();

        if (TextUtils.isEmpty(sign)){
            showToast("签名不可为空！");
            return;
        }
        if (TextUtils.isEmpty(rn)){
            showToast("请填写昵称");
            return;
        }
        addDisposable(JZApp.getJzNetApi()
                .uploadSignature(rn, sign, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // A reply that is not successful reports the server's code and description
                        // in the toast; a thrown error goes to the second consumer and is logged.
                        if (response.isSuccess()){
                            showToast("上传成功！");
                        } else {
                            showToast("上传失败->code=" + response.getCode() + "; desc=" + response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("上传失败");
                        logger.d("uploadSignature failed!", throwable);
                    }
                }));
    }

    /**
     * Writes only what differs from the stored user. For example, an unchanged signature and a new
     * name leave needUpdate false after the first check, then the second check sets the name and
     * turns it true. With no change the page just finishes without touching the database.
     */
    private void saveUserInfo(){
        TextView realNameView = (TextView) ViewUtils.findView(contentView, R.id.real_name);
        TextView signatureView = (TextView) ViewUtils.findView(contentView, R.id.self_signature);

        User user = JZApp.getCurrentUser();
        boolean needUpdate = !TextUtils.equals(signatureView.getText().toString(), user.getUserSignature());
        if (needUpdate){
            // The current user object is modified in place before saveUser persists it.
            user.setUserSignature(signatureView.getText().toString());
        }

        if (!TextUtils.equals(realNameView.getText().toString(), user.getRealName())){
            user.setRealName(realNameView.getText().toString());
            needUpdate = true;
        }

        if (needUpdate){
            saveUser(user);
        } else {
            finish();
        }
    }

    /**
     * Shows the default avatar first and replaces it with a circle-cropped bitmap once loading
     * succeeds; a user with no icon keeps the default.
     */
    private void showUserIcon(final User user){
        final JZImageView userImageView = (JZImageView) ViewUtils.findView(contentView, R.id.user_image);

        if (TextUtils.isEmpty(user.getIcon())){
            userImageView.setImageResource(R.drawable.ic_touxiang);
            return;
        }

        String urlStr = MoneyUtils.getImageUrl(user.getIcon());

        userImageView.setImageResource(R.drawable.ic_touxiang);

        // Picasso's get() blocks until the bitmap is decoded, so the load sits inside an
        // Observable whose threading is set by workerThreadChange.
        addDisposable(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) {
                try {
                    Bitmap mBitmap = Picasso.with(getApplicationContext())
                            .load(Uri.parse(urlStr))
                            .transform(new PicassoTransforms.CircleTransform())
                            .tag(getClass())
                            .get();
                    e.onNext(mBitmap);
                    e.onComplete();
                } catch (IOException e1) {
                    logger.d("load user icon failed!", e1);
                    e.onComplete();
                }
            }
        }).compose(JZApp.workerThreadChange())
                .forEach(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) throws Exception {
                    // The stroke colour is applied only with a loaded bitmap, not with the default
                    // image.
                    userImageView.setImageBitmap(bitmap);
                    userImageView.setStroke(ContextCompat.getColor(getApplicationContext(), R.color.headline));
                }
        }));
    }

    /**
     * The runtime check applies only above API level 22, where storage reads need a granted
     * permission; on older versions the chooser opens at once.
     */
    private void checkStoragePermission(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int readSdk = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readSdk != PackageManager.PERMISSION_GRANTED) {
                boolean should = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                // When no rationale is due, the request is made and the chooser waits for
                // onRequestPermissionsResult.
                if (!should){
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                    return;
                } else {
                    ToastUtils.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                }
            }
        }
        showImageChooser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION){
            // An empty grantResults array or a denial shows a notice and does not request again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                showImageChooser();
            } else ToastUtils.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog takes 80% of the display width, e.g. a 1080-pixel-wide display gives (int)(1080 *
     * 0.8) = 864 pixels.
     */
    private void showImageChooser(){
        if (imageChooserDialog == null){
            imageChooserDialog = new Dialog(this, R.style.dialog2);
            imageChooserDialog.setContentView(R.layout.view_head_image_chooser);
            Display display=getWindowManager().getDefaultDisplay();
            Window dialogWindow =imageChooserDialog .getWindow();
            if (dialogWindow != null){
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = (int)(display.getWidth() * 0.8); // 宽度
                dialogWindow.setAttributes(lp);
            }
            imageChooserDialog.findViewById(R.id.from_album).setOnClickListener(this);
            imageChooserDialog.findViewById(R.id.take_picture).setOnClickListener(this);
        }

        // Calling show on a dialog already showing is skipped, so repeated taps do not stack it.
        if (!imageChooserDialog.isShowing())
            imageChooserDialog.show();
    }

    private void dismissImageChooser(){
        if (imageChooserDialog != null && imageChooserDialog.isShowing())
            imageChooserDialog.dismiss();
    }

    /**
     * Only RESULT_OK is handled, so cancelled pickers, cameras and crops are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        File tmpFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE){
                // The selector returns a list of paths; with a maximum of one image only the first
                // entry is used, and a missing list passes a null path, which handleImageResult
                // treats as no image.
                ArrayList<String> selectResults = data.getStringArrayListExtra("selector_results");
                String file = null;
                if (selectResults != null)
                    file = selectResults.get(0);

                handleImageResult(Observable.just(Result.of(file)), REQUEST_PICK_IMAGE);
            } else if (requestCode == 528) {
                // result of the camera, pre-handled by CameraUtils
                Observable<Result<String>> preHandleObserver = CameraUtils.handleCameraResult(this, requestCode, resultCode, data);
                handleImageResult(preHandleObserver, requestCode);
            } else if (requestCode == 530) {
                // result of cropping, the cropped image is in tmpFile
                if (data != null) {
                    uploadUserIcon(tmpFile.getAbsolutePath());
                }else {
                    showToast("裁剪出错,请重试");
                };
            }
        }
    }

    /**
     * Receives the chosen path wrapped in a Result and turns it into either a crop request or a
     * direct upload; an absent or empty path ends here with nothing shown.
     */
    private void handleImageResult(Observable<Result<String>> preHandleObserver, final int requestCode){
        // The crop writes its output to this file, which onActivityResult reads back when the crop
        // result arrives.
        final File tmpFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        preHandleObserver.compose(JZApp.workerThreadChange())
                .forEach(new Consumer<Result<String>>() {
                    @Override
                    public void accept(Result<String> result) throws Exception {
                        String filePath = "";
                        if (result.isPresent()){
                            filePath = result.get();
                        }

                        if (TextUtils.isEmpty(filePath)) return;

                        File imageFile;

                        boolean crop = false;
                        // Request code 529 and album picks are copied into the external cache
                        // under camera/copyalbumimg.jpg and the copy is cropped; other codes use
                        // the file as given.
                        if (requestCode == 529 || requestCode == REQUEST_PICK_IMAGE){
                            // crop a copy instead of the original image
                            String newFile = UserCenterActivity.this.getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                            MoneyUtils.copyFile(filePath, newFile);
                            imageFile = new File(newFile);
                        } else {
                            imageFile = new File(filePath);
                        }
                        // When cropImage returns false, imageFile (the copy for picked images) is
                        // uploaded uncropped. When it returns true, the upload happens later
                        // from the crop result in onActivityResult, using tmpFile.
                        crop = CameraUtils.cropImage(UserCenterActivity.this, CameraUtils.getUriForFile(getContext(), imageFile),
                                CameraUtils.getUriForFile(getContext(), tmpFile));
                        if (!crop)
                            uploadUserIcon(imageFile.getAbsolutePath());
                    }
                });
    }

    /**
     * Shows the new image locally at once, then sends it to the server; the path may be the
     * cropped temp file or an uncropped image.
     */
    private void uploadUserIcon(String imageFilePath){
        final File file = new File(imageFilePath);
        // File.length() also returns 0 for a file that does not exist, so a missing file and an
        // empty one get the same failure toast.
        if (file.length() == 0){
            ToastUtils.makeText(this, "获取图片失败！", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        final JZImageView userImageView = (JZImageView) ViewUtils.findView(contentView, R.id.user_image);
        Uri uri = CameraUtils.getUriForFile(getContext(), file);
        // The same temp path is reused between crops, so the old entry is evicted and the load
        // skips the memory cache to show the new content.
        Picasso.with(getContext())
                .invalidate(uri);
        Picasso.with(getContext())
                .load(uri)
                .tag(getClass())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_touxiang)
                .transform(new PicassoTransforms.CircleTransform())
                .fit()
                .into(userImageView);
        ToastUtils.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();
        final User user = JZApp.getCurrentUser();
        // The image goes under the form field "icon" as image/jpeg with its path as the file name,
        // and the user id goes under "cuserid".
        MultipartBody.Part uploadImagePart =
                MultipartBody.Part.createFormData("icon", imageFilePath, RequestBody.create(MediaType.parse("image/jpeg"), file));
        MultipartBody.Part user_id = MultipartBody.Part
                .createFormData("cuserid", user.getUserId());

        // The loading dialog is dismissed in the success reply, the failure reply and the error
        // consumer alike.
        showLoadingDialog();
        JZApp.getJzNetApi()
                .uploadIcon(uploadImagePart, user_id)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<UserIconData>>() {
                    @Override
                    public void accept(ApiResponse<UserIconData> response) throws Exception {
                        if (response.isSuccess()) {
                            // set result
                            user.setIcon(response.getData().getIcon());
                            if (UserCenterActivity.this.getApplicationContext() != null) {
                                // After a successful upload the local file is deleted and saveUser
                                // persists the user, posts another LoginEvent and finishes the
                                // activity.
                                file.delete();
                                saveUser(user);
                                JZApp.getEBus().post(new LoginEvent(user));
                            }
                        } else {
                            logger.d("send userImage failed!" + response);
                        }
                        dismissLoadingDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("send userImage failed!", throwable);
                        showToast("上传头像失败！" + throwable.getMessage());
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * Persists the user through the DAO; once the update emits its Long result a LoginEvent tells
     * other listeners to refresh and the activity closes.
     */
    private void saveUser(final User user){
        DaoProvider.getInstance()
                .getUserDao()
        .updateUser(getApplicationContext(), user)
                .compose(JZApp.<Long>workerSThreadChange())
                .subscribe(new Consumer<Long>() {
        @Override
        public void accept(Long aLong) throws Exception {
            JZApp.getEBus().post(new LoginEvent(user));
            finish();
        }
    });
    }
}
