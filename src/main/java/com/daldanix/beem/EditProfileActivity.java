/*
 * Edit-profile screen that fills its text fields from the cached login data and lets the user
 * replace the avatar with a camera shot or gallery image cropped to a 1:1 oval. It posts the
 * edited fields plus any new image to the server. On success it copies the non-null fields of the
 * server's answer back into the cached login data and closes. The avatar choice passes through
 * onActivityResult in two hops (camera or gallery, then the cropper) and is left in m_croppedPhoto
 * for onTapUpdate. A consent section can open the data usage policy or withdraw consent, which
 * logs the user out.
 */
package com.daldanix.beem;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.asynch.tasks.LogoutTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.Thumbnail;
import com.daldanix.beem.model.darkside.UpdatedUserProfileData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.CircleImageFetcher;
import com.daldanix.beem.utils.ImageCache;
import com.daldanix.beem.utils.ImageUtils;
import com.daldanix.compose.CameraAccess;
import com.daldanix.core.BeemFont;
import com.daldanix.core.MainActivity;
import com.daldanix.core.views.WebDocumentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditProfileActivity extends AbstractActivity {

    /**
     * Request code for the gallery picker; onActivityResult tells results apart by it, so it must
     * differ from CameraAccess.REQUEST_PHOTO and the cropper's request code.
     */
    public static final int PICK_FROM_FILE = 789;

    /**
     * Created once in setupProfileImage and reused for the avatar download.
     */
    private CircleImageFetcher imageFetcher;

    private AlertDialog avatarOptionsDialog;
    private DatePickerDialog datePickerDialog;

    /**
     * Avatar waiting to be uploaded: a camera photo URI first, then the cropper's output once a
     * crop succeeds.
     */
    private Uri m_croppedPhoto;

    private ImageView iv_avatar;
    private EditText et_firstName, et_lastName, et_email, et_phoneNumber, et_jobTitle, et_sinceDate, et_deparment;
    /**
     * When true, onTapUpdate asks the server to remove the picture and ignores m_croppedPhoto.
     */
    private boolean imageRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_v2);

        findViewById(R.id.editProfileGoBackButton).setOnClickListener(this::onTapBack);

        findViewById(R.id.editProfileSaveBtn).setOnClickListener(this::onTapUpdate);
        findViewById(R.id.editProfileSaveBtn_icon).setOnClickListener(this::onTapUpdate);

        findViewById(R.id.iv_avatar).setOnClickListener(this::onTapAvatar);

        findViewById(R.id.consent_more).setOnClickListener(this::onTapReadMore);
        findViewById(R.id.consent_out).setOnClickListener(this::onTapOptOut);

        // findViews has to run first, since the date picker and user data steps use the fields it
        // binds.
        findViews();
        setupDatePicker();
        loadUserData();
        setupProfileImage();
    }

    private void findViews() {
        et_firstName = findViewById(R.id.et_firstName);
        et_lastName = findViewById(R.id.et_lastName);
        et_jobTitle = findViewById(R.id.edittext_search);
        et_sinceDate = findViewById(R.id.et_sinceDate);
        et_deparment = findViewById(R.id.et_deparment);
        et_email = findViewById(R.id.et_userEmail);
        et_phoneNumber = findViewById(R.id.et_callMeOn);
        iv_avatar = findViewById(R.id.iv_avatar);

        TextView icon_edit = findViewById(R.id.icon_edit);
        icon_edit.setTypeface(BeemFont.INSTANCE.fontello());
    }

    private void setupDatePicker() {
        // TYPE_NULL keeps the soft keyboard away, so the field serves only to open the date
        // dialog.
        et_sinceDate.setInputType(InputType.TYPE_NULL);

        Calendar calendar = Calendar.getInstance();
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);
        // The dialog starts on the date the screen was created. Picked months are zero-based, so
        // choosing 7 March 2021 passes month 2 and the string receives 7, 3, 2021.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String dateString = getString(R.string.job_since_date, day, month + 1, year);
                et_sinceDate.setText(dateString);
                // Clearing focus after a pick or a cancel lets the next tap focus the field again
                // and reopen the dialog.
                et_sinceDate.clearFocus();
            }
        }, year, month, day);
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                et_sinceDate.clearFocus();
            }
        });
        et_sinceDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    datePickerDialog.show();
                }
            }
        });

    }

    private void loadUserData() {
        LoginData loginData = AppCache.getInstance().getLoginData();
        // Without cached login data all fields stay empty.
        if (loginData == null) {
            return;
        }
        String firstname = loginData.getFirstname();
        et_firstName.setText(firstname);
        String lastname = loginData.getLastname();
        et_lastName.setText(lastname);
        String jobtitle = loginData.getJob_title();
        et_jobTitle.setText(jobtitle);
        String jobtitle_since = loginData.getJob_title_since_date();
        // Illogical January, formatting the date fields
        try {
            // The stored value is "day,month,year" with zero-based day and month: "4,2,2021"
            // becomes day 5 and month 3, padded to "05-03-2021". A value with any other number of
            // parts is shown as stored.
            String[] split = jobtitle_since.split(",");
            if (split.length == 3) {
                String day = "" + (Integer.parseInt(split[0]) + 1);
                String month = "" + (Integer.parseInt(split[1]) + 1);
                String year = split[2];
                month = padLeftZeros(month, 2);
                day = padLeftZeros(day, 2);
                jobtitle_since = day + "-" + month + "-" + year;
            }
        } catch (Exception e) {
            // A null value or a non-numeric part lands here before the reassignment, so the field
            // shows the stored text unchanged (empty when null).
            e.printStackTrace();
        }
        et_sinceDate.setText(jobtitle_since);
        // Hide the date input container
        View viewDateInputContainer = findViewById(R.id.view_date_input_container);
        if (viewDateInputContainer != null) {
            viewDateInputContainer.setVisibility(View.GONE);
        }
        String department = loginData.getDepartment();
        et_deparment.setText(department);
        String email = loginData.getEmail();
        // In hot-login mode the email text is left unset; otherwise the cached email is filled in.
        if (AppSettings.isHotlogin()) {
            et_email.setEnabled(false);
            et_email.setTextColor( getResources().getColor(R.color.white) );
        } else {
            et_email.setEnabled(true);
            et_email.setText(email);
        }
        // These two lines run after either branch, so the email field always ends up grey and
        // disabled whatever the branch set.
        et_email.setTextColor( getResources().getColor(R.color.grey_85) );
        et_email.setEnabled(false);
        String contactNum = loginData.getContact_number();
        et_phoneNumber.setText(contactNum);
    }

    private void setupProfileImage() {
        if (imageFetcher == null) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "beem-image-cache");
            cacheParams.setMemCacheSizePercent(0.25f);
            int defWidth = 256;
            imageFetcher = new CircleImageFetcher(this, defWidth);
            imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
            imageFetcher.setImageFadeIn(false);
        }
        LoginData loginData = AppCache.getInstance().getLoginData();
        if (loginData == null) {
            return;
        }
        Map<String, Thumbnail> thumbnails = loginData.getThumbnails();
        // The 100x100 thumbnail is preferred, with "original" as the fallback; with neither, the
        // avatar view keeps its layout image.
        if (thumbnails != null && thumbnails.containsKey("100x100")) {
            Thumbnail thumbnail = thumbnails.get("100x100");
            String url = thumbnail.getUrl();
            imageFetcher.loadImage(url, iv_avatar);
        } else if (thumbnails != null && thumbnails.containsKey("original")) {
            Thumbnail thumbnail = thumbnails.get("original");
            String url = thumbnail.getUrl();
            imageFetcher.loadImage(url, iv_avatar);
        }
        // Reset only when login data exists; the early return above leaves the flag as it was.
        imageRemoved = false;
    }

    // Top bar

    public void onTapBack(View view) {
        finish();
    }

    // Buttons

    public void onTapAvatar(View view) {
        // The dialog is built on the first tap and reused afterwards.
        if (avatarOptionsDialog == null) {
            String strTakePhoto = getResources().getString(R.string.profile_avatar_change_take_photo);
            String strFromLibrary = getResources().getString(R.string.profile_avatar_change_from_library);
            List<String> items = new ArrayList<>();
            items.add(strTakePhoto);
            items.add(strFromLibrary);

            final String[] strings = items.toArray(new String[items.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, strings);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_avatar_change_title);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setAdapter(adapter, (dialog, which) -> {
                // The choice is matched by comparing the tapped label with the two resource
                // strings, not by position.
                if (strings[which].equals(strTakePhoto)) {
                    CameraAccess.takePhoto(EditProfileActivity.this, false);
                } else if (strings[which].equals(strFromLibrary)) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The result arrives in onActivityResult under PICK_FROM_FILE.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.do_action_using)), PICK_FROM_FILE);
                }
            });
            avatarOptionsDialog = builder.create();
        }

        avatarOptionsDialog.show();
    }

    public void onTapUpdate(View view) {
        LoginData loginData = AppCache.getInstance().getLoginData();
        // Without login data nothing is sent and no blocker is shown.
        if (loginData == null) {
            return;
        }

        // hideBlocker is called in the success callback below.
        showBlocker(R.string.profile_updating);

        String firstName = et_firstName.getText().toString();
        String lastName = et_lastName.getText().toString();
        String jobTitle = et_jobTitle.getText().toString();
        String date = et_sinceDate.getText().toString();
        String deparment = et_deparment.getText().toString();
        String callMeOn = et_phoneNumber.getText().toString();

        File file = null;

        // The email is not part of the request; only these six text fields are sent, plus either
        // the image or the removal flag.
        HashMap<Object, Object> postMap = new HashMap<>();
        postMap.put("firstname", firstName);
        postMap.put("lastname", lastName);
        postMap.put("job_title", jobTitle);
        postMap.put("job_title_since_date", date);
        postMap.put("department", deparment);
        postMap.put("contact_number", callMeOn);

        // Removal wins over a new photo; with neither, file stays null and only the text fields
        // are posted.
        if (imageRemoved) {
            postMap.put("remove_profile_image", "1");
        } else if (m_croppedPhoto != null) {
            // The flag is raised before the request, so it stays set even if the upload fails.
            MainActivity.UI_NEEDS_UPDATE = true;
            file = new File(m_croppedPhoto.getPath());
        }
        getBeemServerApi().updateUserProfile(postMap, file, new ReturnBlock() {
            @Override
            public void success(Object serverAnswer) {
                if (isDestroyed() || isFinishing()) {
                    return; // Activity is going away
                }
                hideBlocker();
                UpdatedUserProfileData profileData = (UpdatedUserProfileData) serverAnswer;
                // Only non-null fields of the answer overwrite the cache, so fields the server
                // leaves out keep their cached values; location and skills can change here even
                // though this screen does not edit them.
                LoginData loginData = AppCache.getInstance().getLoginData();
                String contactNumber = profileData.getContact_number();
                if (contactNumber != null) {
                    loginData.setContact_number(contactNumber);
                }
                String department = profileData.getDepartment();
                if (department != null) {
                    loginData.setDepartment(department);
                }
                String firstname = profileData.getFirstname();
                if (firstname != null) {
                    loginData.setFirstname(firstname);
                }
                String jobTitle = profileData.getJob_title();
                if (jobTitle != null) {
                    loginData.setJob_title(jobTitle);
                }
                String lastname = profileData.getLastname();
                if (lastname != null) {
                    loginData.setLastname(lastname);
                }
                String location = profileData.getLocation();
                if (location != null) {
                    loginData.setLocation(location);
                }
                String skills = profileData.getSkills();
                if (skills != null) {
                    loginData.setSkills(skills);
                }
                Map<String, Thumbnail> thumbnails = profileData.getThumbnails();
                if (thumbnails != null) {
                    loginData.setThumbnails(thumbnails);
                }
                // finish is called only on this success path.
                finish();
            }

            @Override
            public void failure(Error errorServerAnswer) {
                super.failure(errorServerAnswer);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No super call is made; every permission result is handed to CameraAccess.
        CameraAccess.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from the camera, gallery or cropper are ignored, leaving the
        // avatar state unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Photo returned by CameraAccess
        if (requestCode == CameraAccess.REQUEST_PHOTO) {
            // The photo taken through CameraAccess goes straight to the oval 1:1 cropper.
            imageRemoved = false;
            // Unlike the gallery path, the uncropped camera URI is stored right away, so if the
            // crop is then cancelled this photo is what onTapUpdate sends.
            m_croppedPhoto = data.getData();
            CropImage.activity(m_croppedPhoto).setAspectRatio(1, 1).setCropShape(CropImageView.CropShape.OVAL).start(this);
            return;
        }

        // Gallery picker result
        if (requestCode == PICK_FROM_FILE && resultCode == RESULT_OK) {
            imageRemoved = false;
            final Uri selectedImage = data.getData();

            // m_croppedPhoto changes only when the crop succeeds, so a cancelled crop keeps any
            // earlier photo choice.
            CropImage.activity(selectedImage)
                    .setAspectRatio(1, 1)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .start(this);
            return;
        }

        // Cropper result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper's output URI replaces the pending photo, and its bitmap is decoded from
            // disk so the circular preview shows at once.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            m_croppedPhoto = result.getUri();
            String path = m_croppedPhoto.getPath();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            iv_avatar.setImageBitmap(ImageUtils.getCircleBitmap(bitmap, 1.0f));
        }
    }

    /**
     * Right-aligns the text in a field of the given width, then turns every space into '0': ("5",
     * 2) gives " 5" and then "05", while "123" at width 2 stays "123". Spaces inside the input
     * also become '0'.
     */
    public static String padLeftZeros(String inputString, int length) {
        return String.format("%1$" + length + "s", inputString).replace(' ', '0');
    }

    /* **************************************************************************************** *
     *                                     Consent                                              *
     * **************************************************************************************** */

    public void onTapOptOut(View view) {
        // On success the local consent setting is cleared and the user is logged out; a failure
        // gets ReturnBlock's default handling.
        getBeemServerApi().setUserConsent(false, new ReturnBlock() {
            @Override
            public void success(Object object) {
                // and reflect in appsettings
                AppSettings.setConsent(false);

                // ..and logout
                new LogoutTask(EditProfileActivity.this).execute();
            }
        });
    }

    public void onTapReadMore(View view) {
        // The policy PDF address includes the device's language code, such as "de", and is opened
        // in WebDocumentActivity through the "documentUrl" extra.
        String consentUrl = "https://api.vendor.example/docs/" + getResources().getConfiguration().locale.getLanguage() + "/Data_Usage_Policy.pdf";
        Intent intent = new Intent(this, WebDocumentActivity.class);
        intent.putExtra("documentUrl", consentUrl);
        startActivity(intent);
    }
}
