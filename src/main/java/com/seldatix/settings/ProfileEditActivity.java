/*
 * Loads a member's stored profile from the server into an edit form, validates the edited fields
 * and posts them back, with every request going through a MultipartHttpAsyncTask whose endpoint is
 * picked by the "http" entry of the request map. InitProfileInfo runs at the end of onCreate and
 * fills the widgets. Saving goes through setHttpData, reached from the finish button, the back
 * button or the back key, and the screen closes once the save endpoint replies with a code.
 * Nickname, school and birth date start locked. Each is unlocked by a request to the
 * http_set_berry endpoint (getAlertDialog, then getHttpData), whose success enables the field and
 * sets isUsedBerry, which changes the exit prompt. Nickname edits are checked with the server on
 * focus loss and again before the save while isValidNicNm is false, and a broadcast or a
 * charge-screen result ends the screen with result code 99999.
 */
package com.seldatix.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.ixrerix.widget.MultiSpinner;
import com.seldatix.datatype.DBDataType;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.CustomStringFilter;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.InputFilterWithKorEngNum;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class ProfileEditActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Tag for the Log.d calls made while the profile loads in InitProfileInfo.
     */
    private final String TAG = "ProfileEditActivity";
    /**
     * Request code passed to startActivityForResult when ChargeBerryActivity is opened.
     * onActivityResult reacts only to results that come back under this code.
     */
    private final int REQ_CHARGE_BERRY = 9997;

    /**
     * Lock icons beside the three fields that start disabled. Tapping one opens the purchase
     * prompt for that field. A successful purchase swaps its image and disables the icon, so the
     * same field cannot be bought a second time.
     */
    ImageView nickNameLockImg, birthLockImg, schoolLockImg;
    EditText nickNameInput, schoolInput, majorInput, jobInput, heightInput;
    Spinner regionSpinner, religionSpinner, drinkSpinner, smokeSpinner, heightSpinner, bodyShapeSpinner;
    TextView birthInput;
    RadioButton manRadio, womanRadio;
    RadioButton bloodARadio, bloodBRadio, bloodORadio, bloodABRadio;
    Button finishBtn;

    /**
     * Filled from several places: email in onCreate, mbrSex in InitProfileInfo, perCd1 to perCd3
     * in onSelectedListener and setHttpData, and the form values in setHttpData. Values persist
     * between save attempts, so keys stored by a failed attempt stay until a later attempt
     * overwrites them.
     */
    HashMap<String, String> mProfileInfo;
    ArrayAdapter<String> personalityAdapter;
    MultiSpinner personalitySpinner;

    /**
     * Set by any successful unlock in getHttpData. It only changes which message the exit dialogs
     * show.
     */
    private boolean isUsedBerry = false;
    /**
     * Starts true, so a profile whose nickname is never unlocked saves without a nickname check.
     * Unlocking the nickname sets it false, and an M.JOIN.S05 reply to a check sets it back to
     * true.
     */
    private boolean isValidNicNm = true;
    /**
     * Nickname as loaded from the server. The focus-loss check is skipped while the field still
     * equals it. It stays "" until InitProfileInfo's reply arrives.
     */
    private String curNickName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // On API 21 and above the window flag lets the window paint the status bar background,
        // which setStatusBarColor needs in order to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        mProfileInfo = new HashMap<>();
        // mProfileInfo holds the form for every request on this screen. Its "http" entry is set
        // before each call to choose the endpoint, and each task is handed its own copy, so a
        // later change to the map does not reach a request already running.
        mProfileInfo.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        nickNameInput = (EditText) findViewById(R.id.profile_edit_nickname_input);
        regionSpinner = (Spinner) findViewById(R.id.profile_edit_region_spinner);
        schoolInput = (EditText) findViewById(R.id.profile_edit_school_input);
        religionSpinner = (Spinner) findViewById(R.id.profile_edit_religion_spinner);
        bloodARadio = (RadioButton) findViewById(R.id.profile_edit_blood_a);
        bloodBRadio = (RadioButton) findViewById(R.id.profile_edit_blood_b);
        bloodORadio = (RadioButton) findViewById(R.id.profile_edit_blood_o);
        bloodABRadio = (RadioButton) findViewById(R.id.profile_edit_blood_ab);
        drinkSpinner = (Spinner) findViewById(R.id.profile_edit_drink_spinner);
        birthInput = (TextView) findViewById(R.id.profile_edit_birth_txt);
        heightSpinner = (Spinner) findViewById(R.id.profile_edit_height_spinner);
        bodyShapeSpinner = (Spinner) findViewById(R.id.profile_edit_body_shape_spinner);
        smokeSpinner = (Spinner) findViewById(R.id.profile_edit_smoke_spinner);
        personalitySpinner = (MultiSpinner) findViewById(R.id.profile_edit_personality_spinner);
        majorInput = (EditText) findViewById(R.id.profile_edit_major_input);
        jobInput = (EditText) findViewById(R.id.profile_edit_job_input);

        nickNameLockImg = (ImageView) findViewById(R.id.profile_edit_nickname_lock_img);
        birthLockImg = (ImageView) findViewById(R.id.profile_edit_birth_lock_img);
        schoolLockImg = (ImageView) findViewById(R.id.profile_edit_school_lock_img);

        finishBtn = (Button) findViewById(R.id.profile_edit_finish_btn);
        ImageButton backBtn = (ImageButton) findViewById(R.id.profile_edit_back_btn);

        // Each text field gets its own InputFilterWithKorEngNum instance. setFilters replaces the
        // whole filter array, including any length filter the layout declared.
        nickNameInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});
        schoolInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});
        majorInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});
        jobInput.setFilters(new InputFilter[]{new InputFilterWithKorEngNum()});

        finishBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // The three lockable fields start disabled and become editable only in getHttpData after a
        // successful purchase. A disabled view does not fire its click listener, so the birth
        // dialog opens only after unlock. onClick has no case for the nickname and school input
        // ids, so clicks on those fields do nothing there.
        nickNameInput.setEnabled(false);
        birthInput.setEnabled(false);
        schoolInput.setEnabled(false);
        nickNameInput.setOnClickListener(this);
        birthInput.setOnClickListener(this);
        schoolInput.setOnClickListener(this);

        // The lock icons stay clickable while their fields are disabled. onClick sends each one to
        // getAlertDialog with that field's name.
        nickNameLockImg.setOnClickListener(this);
        birthLockImg.setOnClickListener(this);
        schoolLockImg.setOnClickListener(this);

        // A drawable is made from the constant state of the drink spinner's background, tinted
        // with the button colour, and set as the background of all seven spinners.
        Drawable spinDrawableTmp = drinkSpinner.getBackground().getConstantState().newDrawable();
        spinDrawableTmp.setColorFilter(getResources().getColor(R.color.colorBasicBtn), PorterDuff.Mode.SRC_ATOP);

        regionSpinner.setBackground(spinDrawableTmp);
        religionSpinner.setBackground(spinDrawableTmp);
        drinkSpinner.setBackground(spinDrawableTmp);
        heightSpinner.setBackground(spinDrawableTmp);
        bodyShapeSpinner.setBackground(spinDrawableTmp);
        smokeSpinner.setBackground(spinDrawableTmp);
        personalitySpinner.setBackground(spinDrawableTmp);


        // Adapter entry order matters. InitProfileInfo picks selections by index (code minus one,
        // or the last entry for code 99), and setHttpData turns the selected text back into a
        // code, so reordering a resource array changes what is shown and what is saved.
        ArrayAdapter<String> regionA = new ArrayAdapter<>(this, R.layout.spinner_text);
        regionA.addAll(getResources().getStringArray(R.array.regions_mod));
        regionSpinner.setAdapter(regionA);
        ArrayAdapter<String> religionA = new ArrayAdapter<>(this, R.layout.spinner_text);
        religionA.addAll(getResources().getStringArray(R.array.religion_cases_mod));
        religionSpinner.setAdapter(religionA);
        ArrayAdapter<String> drinkA = new ArrayAdapter<>(this, R.layout.spinner_text);
        drinkA.addAll(getResources().getStringArray(R.array.drink_cases_mod));
        drinkSpinner.setAdapter(drinkA);
        ArrayAdapter<String> heightA = new ArrayAdapter<>(this, R.layout.spinner_text);
        heightA.addAll(getResources().getStringArray(R.array.height_arrays_mod));
        heightSpinner.setAdapter(heightA);
        ArrayAdapter<String> smokeA = new ArrayAdapter<>(this, R.layout.spinner_text);
        smokeA.addAll(getResources().getStringArray(R.array.smoke_cases_mod));
        smokeSpinner.setAdapter(smokeA);
        personalityAdapter = new ArrayAdapter<>(this, R.layout.spinner_text);
        personalityAdapter.addAll(getResources().getStringArray(R.array.personalitys));
        // Selection changes on the multi-select spinner are reported to onSelectedListener. The
        // spinner's own selection array is what setHttpData reads at save time.
        personalitySpinner.setAdapter(personalityAdapter, false, onSelectedListener);

        personalitySpinner.setTextColor(getResources().getColorStateList(R.color.colorPwTxt));

        // Runs the nickname checks each time the field loses focus. Gaining focus does nothing.
        nickNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A true result from EnglishFilter rejects the text: the field is cleared, a
                    // toast names the allowed characters, and focus is pulled back to the field.
                    if (new CustomStringFilter(nickNameInput.getText().toString()).EnglishFilter()) {
                        nickNameInput.setText("");

                        // Focus is requested 100 ms later through the view's message queue rather
                        // than at once, because this code is still running inside a focus change.
                        nickNameInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nickNameInput.requestFocus();
                            }
                        }, 100);

                        Toast.makeText(ProfileEditActivity.this, "닉네임은 한글 및 숫자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The endpoint key is set before the length test, so it changes even when
                        // no request goes out. Every later sender puts its own endpoint before
                        // sending.
                        mProfileInfo.put("http", getResources().getString(R.string.http_check_nick));

                        // Accepts 2 to 10 characters. "ab" passes, while "a" or an 11-character
                        // name reaches the else branch, which clears the field.
                        if (nickNameInput.getText().toString().length() > 1 && nickNameInput.getText().toString().length() < 11) {
                            mProfileInfo.put("nicNm", nickNameInput.getText().toString());

                            // No server check is sent while the text equals the loaded nickname,
                            // so refocusing without editing sends nothing.
                            if (!curNickName.equals(nickNameInput.getText().toString())) {
                                MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                    @Override
                                    public void onHttpAsyncTaskPreExecute() {
                                    }

                                    @Override
                                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                        // A null reply leaves both the flag and the field as they
                                        // were.
                                        if (data != null) {
                                            // M.JOIN.S06 clears the field and marks the nickname
                                            // invalid, so the next save checks it again.
                                            // M.JOIN.S05 marks it valid. The server's cmMsg is
                                            // shown for these and for any other code.
                                            if (data.get("cmCode").equals("M.JOIN.S06")) {
                                                isValidNicNm = false;

                                                nickNameInput.setText("");
                                                nickNameInput.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        nickNameInput.requestFocus();
                                                    }
                                                }, 100);

                                            } else if (data.get("cmCode").equals("M.JOIN.S05")) {
                                                isValidNicNm = true;
                                            }
                                            Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                multipartHttpAsyncTask.execute(new HashMap<>(mProfileInfo));
                            }
                        } else {
                            // Too short or too long: a toast gives the 2 to 10 rule, and the field
                            // is cleared and refocused the same delayed way.
                            Toast.makeText(ProfileEditActivity.this, "닉네임은 2~10자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                            nickNameInput.setText("");
                            nickNameInput.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nickNameInput.requestFocus();
                                }
                            }, 100);
                        }
                    }
                }
            }
        });

        // The profile load starts last, after every widget and adapter exists, because its reply
        // writes text and selections into them.
        InitProfileInfo();
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener
            = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            birthInput.setText(year + String.format(". %02d", (month + 1)) + String.format(". %02d", dayOfMonth));
        }
    };

    /**
     * Enforces exactly three personality picks. The first loop counts every checked entry and
     * unchecks each one past the third in place. For picks at 1, 2, 3, 6 and 8 the count reaches
     * 5, and entries 6 and 8 are cleared.
     */
    private MultiSpinner.MultiSpinnerListener onSelectedListener = new MultiSpinner.MultiSpinnerListener() {
        @Override
        public void onItemsSelected(boolean[] selected) {
            int cnt = 0;
            int i;

            for (i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    cnt++;

                    if (cnt > 3) {
                        selected[i] = false;
                    }
                }
            }

            // With exactly three picks, the second loop stores their 1-based positions as
            // two-digit codes in order. Picks at indices 0, 4 and 9 give perCd1 "01", perCd2 "05"
            // and perCd3 "10".
            if (cnt <= 3) {
                if (cnt == 3) {
                    cnt = 0;

                    for (i = 0; i < selected.length; i++) {
                        if (selected[i] && cnt == 0) {
                            mProfileInfo.put("perCd1", String.format("%02d", i + 1));
                            cnt++;
                        } else if (selected[i] && cnt == 1) {
                            mProfileInfo.put("perCd2", String.format("%02d", i + 1));
                            cnt++;
                        } else if (selected[i] && cnt == 2) {
                            mProfileInfo.put("perCd3", String.format("%02d", i + 1));
                            cnt++;
                        }
                    }
                } else {
                    // Fewer than three: a toast asks for three and the unchanged array is written
                    // back. perCd keys from an earlier valid pick stay in mProfileInfo.
                    Toast.makeText(ProfileEditActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                    personalitySpinner.setSelected(selected);
                }
            } else {
                // More than three: the array already cut down to the first three is written back
                // to the spinner. No perCd keys are stored here, and setHttpData recomputes them
                // from the spinner in any case.
                Toast.makeText(ProfileEditActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                personalitySpinner.setSelected(selected);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Handles the back button, the three lock icons, the birth field and the finish button.
        // Any other id falls through with no action.
        switch (v.getId()) {
            case R.id.profile_edit_back_btn:
                // These are the same two dialogs onBackPressed shows. The version shown while
                // isUsedBerry is set adds a warning that spent berries are not refunded.
                if (isUsedBerry) {
                    AlertDialog.Builder alertD = new AlertDialog.Builder(ProfileEditActivity.this);

                    alertD.setMessage("베리를 사용하셨습니다. 변경 내용 저장 후 종료할까요?\n이미 사용된 베리는 환불되지 않습니다.");

                    alertD.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The finish button stays disabled during the save. setHttpData
                            // re-enables it on each validation failure and after each reply.
                            finishBtn.setEnabled(false);

                            // A failed validation keeps the screen open. Any coded reply from the
                            // save endpoint finishes it.
                            setHttpData();
                        }
                    });

                    alertD.setNegativeButton("저장안함", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Leaving without saving reports RESULT_OK, the same code as a save.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                    alertD.show();
                } else {
                    // With no purchase made, the prompt only asks whether to save before leaving.
                    AlertDialog.Builder alertD = new AlertDialog.Builder(ProfileEditActivity.this);

                    alertD.setMessage("현재 내용 저장 후 종료할까요?");

                    alertD.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            finishBtn.setEnabled(false);

                            setHttpData();
                        }
                    });

                    alertD.setNegativeButton("저장안함", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                    alertD.show();
                }
                break;
            case R.id.profile_edit_nickname_lock_img:
                getAlertDialog("nickname");
                break;
            // Builds a custom dialog of three NumberPickers seeded from the current birth text. OK
            // writes the picks back, and Cancel leaves the text unchanged.
            case R.id.profile_edit_birth_txt:
                final Dialog pickerDialog = new Dialog(this);
                pickerDialog.setContentView(R.layout.birth_dialog);
                pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                // The text must be in the "YYYY. MM. DD" form written by InitProfileInfo or the OK
                // button. "1990. 05. 07" becomes "19900507", giving year 1990, month 5 and day 7.
                String d = birthInput.getText().toString().replace(". ", "");

                int year = Integer.parseInt(d.substring(0, 4));
                int month = Integer.parseInt(d.substring(4, 6));
                int day = Integer.parseInt(d.substring(6));

                final NumberPicker yearPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_year_picker);
                final NumberPicker monthPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_month_picker);
                final NumberPicker dayPicker = (NumberPicker) pickerDialog.findViewById(R.id.birth_dialog_day_picker);

                Button cancelBtn = (Button) pickerDialog.findViewById(R.id.birth_dialog_cancel_btn);
                Button okBtn = (Button) pickerDialog.findViewById(R.id.birth_dialog_ok_btn);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerDialog.dismiss();
                    }
                });

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Month values here are already 1-based, so nothing is added to them.
                        // Picks 1992, 2 and 29 produce "1992. 02. 29".
                        birthInput.setText(yearPicker.getValue() + String.format(". %02d", monthPicker.getValue()) + String.format(". %02d", dayPicker.getValue()));

                        pickerDialog.dismiss();
                    }
                });

                // The latest selectable year is the first element returned by getAdultDate minus
                // 19, and 1940 is the earliest. Wrapping is off, so scrolling stops at both ends.
                int[] dateInt = new GetUtilNumber().getAdultDate();
                dateInt[0] -= 19;

                yearPicker.setMinValue(1940);
                yearPicker.setMaxValue(dateInt[0]);
                yearPicker.setWrapSelectorWheel(false);
                // The value is set after the range, so a stored year between 1940 and the maximum
                // is kept. A year outside that range is clamped to the nearer end.
                yearPicker.setValue(year);
                yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // A year change matters only while February is shown. Moving from 2020 to
                        // 2021 with month 2 lowers the day maximum from 29 to 28.
                        if (new GetUtilNumber().isLeapYear(newVal) && monthPicker.getValue() == 2) {
                            dayPicker.setMaxValue(29);
                        } else if (!new GetUtilNumber().isLeapYear(newVal) && monthPicker.getValue() == 2) {
                            dayPicker.setMaxValue(28);
                        }
                    }
                });

                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                monthPicker.setWrapSelectorWheel(false);
                monthPicker.setValue(month);
                monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Sets the day limit for the newly picked month. NumberPicker lowers the
                        // current day when it exceeds the new maximum, so day 31 becomes 30 on a
                        // move to April.
                        switch (newVal) {
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                                dayPicker.setMaxValue(31);
                                break;
                            case 4:
                            case 6:
                            case 9:
                            case 11:
                                dayPicker.setMaxValue(30);
                                break;
                            case 2:
                                if (new GetUtilNumber().isLeapYear(yearPicker.getValue())) {
                                    dayPicker.setMaxValue(29);
                                } else {
                                    dayPicker.setMaxValue(28);
                                }
                                break;
                        }
                    }
                });

                // The day range for the initial month uses the same month table as the month
                // listener. For February the limit depends on the year parsed from the text.
                dayPicker.setMinValue(1);
                dayPicker.setWrapSelectorWheel(false);

                switch (month) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        dayPicker.setMaxValue(31);
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        dayPicker.setMaxValue(30);
                        break;
                    case 2:
                        if (new GetUtilNumber().isLeapYear(year)) {
                            dayPicker.setMaxValue(29);
                        } else {
                            dayPicker.setMaxValue(28);
                        }
                        break;
                }
                // The day is set after its maximum, so a stored 29, 30 or 31 is not clamped by a
                // smaller range.
                dayPicker.setValue(day);

                pickerDialog.show();
                break;
            // Each lock icon passes its field name, and getAlertDialog uses that name both for the
            // prompt text and for choosing which field to unlock.
            case R.id.profile_edit_birth_lock_img:
                getAlertDialog("birth");
                break;
            case R.id.profile_edit_school_lock_img:
                getAlertDialog("school");
                break;
            case R.id.profile_edit_finish_btn:
                // Disabled first, so repeated taps cannot start a second save while one is being
                // validated or sent.
                finishBtn.setEnabled(false);

                setHttpData();
                break;
        }
    }

    /**
     * Validates the form from top to bottom, copying each accepted value into mProfileInfo. It
     * stops at the first failure with a toast, usually clearing and refocusing the field and
     * re-enabling the finish button. Only when every check passes does it send, either straight to
     * the save endpoint or, while isValidNicNm is false, through a nickname check first.
     */
    private void setHttpData() {
        if (nickNameInput.getText().toString().length() > 1 && nickNameInput.getText().toString().length() < 11) {
            // The character check runs again here because the field can be edited and saved
            // without ever losing focus.
            if (new CustomStringFilter(nickNameInput.getText().toString()).EnglishFilter()) {
                nickNameInput.setText("");

                nickNameInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nickNameInput.requestFocus();
                    }
                }, 100);

                Toast.makeText(ProfileEditActivity.this, "닉네임은 한글 및 숫자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                finishBtn.setEnabled(true);
            } else {
                mProfileInfo.put("nicNm", nickNameInput.getText().toString());
                // nicNm and areaCd are stored before the later checks run. A failed attempt
                // therefore leaves them, and any earlier keys, in the map.
                mProfileInfo.put("areaCd", regionSpinner.getSelectedItem().toString());
                // School must be 2 to 10 characters, the same length rule used for the nickname,
                // major and job.
                if (schoolInput.getText().toString().length() > 1 && schoolInput.getText().toString().length() < 11) {
                    mProfileInfo.put("school", schoolInput.getText().toString());

                    // Each checked radio overwrites bTyp. With none checked, the map keeps
                    // whatever bTyp it held before.
                    if (bloodARadio.isChecked()) {
                        mProfileInfo.put("bTyp", "A");
                    }
                    if (bloodBRadio.isChecked()) {
                        mProfileInfo.put("bTyp", "B");
                    }
                    if (bloodORadio.isChecked()) {
                        mProfileInfo.put("bTyp", "O");
                    }
                    if (bloodABRadio.isChecked()) {
                        mProfileInfo.put("bTyp", "AB");
                    }

                    // DBDataType turns the selected religion text into the code that is sent.
                    mProfileInfo.put("rlgCd", new DBDataType().getRlgCd(religionSpinner.getSelectedItem().toString()));

                    // Smoking is mapped by exact item text to "Y" or "N". Any other selected entry
                    // stops the save with a toast and a re-enabled button.
                    if (smokeSpinner.getSelectedItem().equals("흡연")) {
                        mProfileInfo.put("skYn", "Y");
                    } else if (smokeSpinner.getSelectedItem().equals("비흡연")) {
                        mProfileInfo.put("skYn", "N");
                    } else {
                        Toast.makeText(ProfileEditActivity.this, "흡연 여부를 선택해주세요.", Toast.LENGTH_SHORT).show();
                        finishBtn.setEnabled(true);
                        return;
                    }

                    mProfileInfo.put("alcCd", new DBDataType().getAlcCd(drinkSpinner.getSelectedItem().toString()));

                    // Birth text longer than four characters is accepted. It is stored with the ".
                    // " separators removed, so "1990. 05. 07" is sent as "19900507".
                    if (birthInput.getText().toString().length() > 4) {
                        mProfileInfo.put("birDt", birthInput.getText().toString().replace(". ", ""));
                        // Height is sent as the selected item's text, not as its index.
                        mProfileInfo.put("height", (String) heightSpinner.getSelectedItem());

                        if (majorInput.getText().toString().length() > 1 && majorInput.getText().toString().length() < 11) {
                            mProfileInfo.put("major", majorInput.getText().toString());

                            if (jobInput.getText().toString().length() > 1 && jobInput.getText().toString().length() < 11) {
                                mProfileInfo.put("job", jobInput.getText().toString());

                                // The body-type code is looked up in the table that matches
                                // mbrSex, the value InitProfileInfo stored from the loaded
                                // profile. The spinner's entries were chosen by the same value.
                                if (mProfileInfo.get("mbrSex").equals("M")) {
                                    mProfileInfo.put("bodTypCd", new DBDataType().getManBodTypCd((String) bodyShapeSpinner.getSelectedItem()));
                                } else {
                                    mProfileInfo.put("bodTypCd", new DBDataType().getWomanBodTypCd((String) bodyShapeSpinner.getSelectedItem()));

                                }
                                // Personality codes are rebuilt from the spinner's current state
                                // rather than taken from onSelectedListener. The first three
                                // checked positions become perCd1 to perCd3 as two-digit 1-based
                                // codes. Further checks only raise cnt, which then fails the test
                                // for exactly three.
                                boolean[] tmpPer = personalitySpinner.getSelected();
                                int cnt = 0;

                                for (int i = 0; i < tmpPer.length; i++) {
                                    if (tmpPer[i]) {
                                        cnt++;
                                        switch (cnt) {
                                            case 1:
                                                mProfileInfo.put("perCd1", String.format("%02d", i + 1));
                                                break;
                                            case 2:
                                                mProfileInfo.put("perCd2", String.format("%02d", i + 1));
                                                break;
                                            case 3:
                                                mProfileInfo.put("perCd3", String.format("%02d", i + 1));
                                                break;
                                        }
                                    }
                                }

                                if (cnt == 3) {
                                    // A nickname not yet confirmed by an M.JOIN.S05 reply goes
                                    // through the check endpoint first. Otherwise the save request
                                    // is sent directly.
                                    if (isValidNicNm) {
                                        mProfileInfo.put("http", getResources().getString(R.string.http_set_change_detail));

                                        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                            @Override
                                            public void onHttpAsyncTaskPreExecute() {

                                            }

                                            @Override
                                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                                // The save reply finishes the screen with RESULT_OK
                                                // after showing cmMsg, whatever the code. A null
                                                // reply, or one without cmCode, raises the
                                                // NullPointerException caught below, which leaves
                                                // the screen open with an error toast.
                                                try {
                                                    if (data.get("cmCode").equals("M.MEMBER.C01")) {
                                                        Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                                                        setResult(RESULT_OK);
                                                        finish();
                                                    } else {
                                                        Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(ProfileEditActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                                }

                                                // Re-enabled after every reply. When finish was
                                                // called this changes nothing visible, and when it
                                                // was not the user can try again.
                                                finishBtn.setEnabled(true);
                                            }
                                        });

                                        multipartHttpAsyncTask.execute(new HashMap<>(mProfileInfo));
                                    } else {
                                        // Check-first path: the same map, with the same validated
                                        // fields, is sent to the nickname-check endpoint before
                                        // any save.
                                        mProfileInfo.put("http", getResources().getString(R.string.http_check_nick));
                                        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                            @Override
                                            public void onHttpAsyncTaskPreExecute() {
                                            }

                                            @Override
                                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                                if (data != null) {
                                                    // S06 clears the nickname and stops. S05 chains
                                                    // straight into the save request. Any other code,
                                                    // or no reply, just re-enables the button.
                                                    if (data.get("cmCode").equals("M.JOIN.S06")) {
                                                        isValidNicNm = false;

                                                        nickNameInput.setText("");
                                                        nickNameInput.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                nickNameInput.requestFocus();
                                                            }
                                                        }, 100);

                                                        finishBtn.setEnabled(true);
                                                    } else if (data.get("cmCode").equals("M.JOIN.S05")) {
                                                        isValidNicNm = true;

                                                        // The chained save reuses mProfileInfo, which
                                                        // already holds every field validated in this
                                                        // attempt plus the confirmed nicNm. Only the
                                                        // endpoint key changes.
                                                        mProfileInfo.put("http", getResources().getString(R.string.http_set_change_detail));

                                                        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                                            @Override
                                                            public void onHttpAsyncTaskPreExecute() {

                                                            }

                                                            @Override
                                                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                                                try {
                                                                    if (data.get("cmCode").equals("M.MEMBER.C01")) {
                                                                        Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                                                                        setResult(RESULT_OK);
                                                                        finish();
                                                                    } else {
                                                                        Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                                                                        setResult(RESULT_OK);
                                                                        finish();
                                                                    }
                                                                } catch (NullPointerException e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(ProfileEditActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                                                }
                                                                finishBtn.setEnabled(true);
                                                            }
                                                        });

                                                        multipartHttpAsyncTask.execute(new HashMap<>(mProfileInfo));
                                                    } else {
                                                        finishBtn.setEnabled(true);
                                                    }

                                                    // The check's cmMsg is shown after whichever branch
                                                    // ran, including S05, so both this message and the
                                                    // save's message can appear.
                                                    Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    finishBtn.setEnabled(true);
                                                }
                                            }
                                        });

                                        multipartHttpAsyncTask.execute(new HashMap<>(mProfileInfo));
                                    }

                                } else {
                                    Toast.makeText(ProfileEditActivity.this, "성격은 3개를 선택해주세요.", Toast.LENGTH_SHORT).show();
                                    finishBtn.setEnabled(true);
                                }
                            } else {
                                Toast.makeText(ProfileEditActivity.this, "직업은 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                jobInput.setText("");
                                jobInput.requestFocus();
                                finishBtn.setEnabled(true);
                            }
                        } else {
                            Toast.makeText(ProfileEditActivity.this, "전공은 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.", Toast.LENGTH_SHORT).show();
                            majorInput.setText("");
                            majorInput.requestFocus();
                            finishBtn.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(ProfileEditActivity.this, "생년월일을 정확하게 입력해주세요.", Toast.LENGTH_SHORT).show();
                        birthInput.setText("");
                        birthInput.requestFocus();
                        finishBtn.setEnabled(true);
                    }
                } else {
                    Toast.makeText(ProfileEditActivity.this, "학교는 한글, 영어, 숫자를 혼합하여 2~10자리로 입력할 수 있습니다.", Toast.LENGTH_SHORT).show();
                    schoolInput.setText("");
                    schoolInput.requestFocus();
                    finishBtn.setEnabled(true);
                }
            }
        } else {
            Toast.makeText(ProfileEditActivity.this, "닉네임은 2~10자로 입력해주세요.", Toast.LENGTH_SHORT).show();
            nickNameInput.setText("");
            nickNameInput.requestFocus();
            finishBtn.setEnabled(true);
        }
    }

    /**
     * Sends a prepared purchase request and, depending on the reply code, either unlocks the field
     * named by menu or offers the charge screen. dataMap is sent as given, since getAlertDialog
     * builds a new map for each call. A null reply matches neither branch and does nothing, while
     * a reply without cmCode is caught as a NullPointerException and shows a retry toast.
     */
    private void getHttpData(final HashMap<String, String> dataMap, final String menu) {
        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                try {
                    // On M.BERRY.R01 the lock image becomes the unlock drawable, the field is
                    // enabled, its lock icon is disabled and isUsedBerry is set.
                    if (data != null && data.get("cmCode").equals("M.BERRY.R01")) {
                        switch (menu) {
                            // For the nickname, isValidNicNm is also set to false, so the next
                            // save checks the new nickname with the server unless a focus-loss
                            // check gets M.JOIN.S05 first.
                            case "nickname":
                                Crashlytics.log("ProfileEditActivity Info Nick Name");

                                Glide.with(ProfileEditActivity.this).load(R.drawable.unlock).into(nickNameLockImg);
                                nickNameInput.setEnabled(true);
                                Toast.makeText(ProfileEditActivity.this, "닉네임을 수정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                nickNameLockImg.setEnabled(false);
                                isUsedBerry = true;

                                // 닉네임 유효성검사
                                isValidNicNm = false;
                                break;
                            case "school":
                                Glide.with(ProfileEditActivity.this).load(R.drawable.unlock).into(schoolLockImg);
                                schoolInput.setEnabled(true);
                                Toast.makeText(ProfileEditActivity.this, "학교를 수정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                schoolLockImg.setEnabled(false);
                                isUsedBerry = true;
                                break;
                            case "birth":
                                Glide.with(ProfileEditActivity.this).load(R.drawable.unlock).into(birthLockImg);
                                birthInput.setEnabled(true);
                                Toast.makeText(ProfileEditActivity.this, "생일을 수정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                                birthLockImg.setEnabled(false);
                                isUsedBerry = true;
                                break;
                        }
                    } else if (data != null && data.get("cmCode").equals("M.BERRY.U01")) {
                        // On M.BERRY.U01 the server's message is shown and a dialog that cannot be
                        // dismissed by tapping outside offers to open ChargeBerryActivity. The
                        // field stays locked whichever button is chosen.
                        Toast.makeText(ProfileEditActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ProfileEditActivity.this);

                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage("베리가 부족합니다.\n충전 화면으로 이동할까요?");

                        alertBuilder.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The charge screen's result returns to onActivityResult under
                                // REQ_CHARGE_BERRY.
                                startActivityForResult(new Intent(ProfileEditActivity.this, ChargeBerryActivity.class), REQ_CHARGE_BERRY);

                                dialog.dismiss();
                            }
                        });

                        alertBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertBuilder.show();
                    }
                } catch (NullPointerException e) {
                    Crashlytics.log("ProfileEditActivity Error with buying berry for Profile edit");
                    Toast.makeText(ProfileEditActivity.this, "다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        multipartHttpAsyncTask.execute(dataMap);
    }

    /**
     * Asks the user to confirm the purchase for the chosen field. menu is expected to be
     * "nickname", "school" or "birth" and selects the message; any other value shows the dialog
     * with no message. Confirming builds a request and hands it, with menu, to getHttpData.
     */
    private void getAlertDialog(final String menu) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileEditActivity.this);

        switch (menu) {
            case "nickname":
                alertDialog.setMessage("50베리를 사용하여 닉네임을 변경하시겠습니까?");
                break;
            case "school":
                alertDialog.setMessage("50베리를 사용하여 학교를 변경하시겠습니까?");
                break;
            case "birth":
                alertDialog.setMessage("50베리를 사용하여 생일을 변경하시겠습니까?");
                break;
        }

        alertDialog.setPositiveButton("변경", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new map is built for each purchase, separate from mProfileInfo, so no form
                // fields travel with it. It holds the berry endpoint, the login email and the
                // fixed pdCd "LG204", the same for all three fields.
                HashMap<String, String> useMap = new HashMap<>();
                useMap.put("http", getResources().getString(R.string.http_set_berry));
                useMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                useMap.put("pdCd", "LG204");

                getHttpData(useMap, menu);

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void InitProfileInfo() {
        // The endpoint key is pointed at the detail endpoint before the copy below is taken, so
        // the request carries only email and this key.
        mProfileInfo.put("http", getResources().getString(R.string.http_get_detail));

        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // Writes each value into its widget. A null reply leaves the form as laid out.
                // Many steps parse numbers and index into resource arrays, so the server's codes
                // must fall inside those arrays.
                if (data != null) {
                    nickNameInput.setText(data.get("nicNm"));
                    // Stored so the focus-loss check can tell an unchanged nickname from an edited
                    // one.
                    curNickName = data.get("nicNm");
                    // Kept in mProfileInfo because setHttpData later reads mbrSex to pick the
                    // body-type table.
                    mProfileInfo.put("mbrSex", data.get("mbrSex")); // 남녀 구분.

                    int i, bodyTypeCode, alcoholCode, religionCode, heightIndex;

                    // The region is matched by its text. With no match, regionIndex stays 0 and
                    // the first entry is selected.
                    int regionIndex = 0;
                    String[] areaTmp = getResources().getStringArray(R.array.regions_mod);
                    for (i = 0; i < areaTmp.length; i++) {
                        if (data.get("areaCd").equals(areaTmp[i])) {
                            regionIndex = i;
                            break;
                        }
                    }
                    Log.d(TAG, "regionSpinner.setSelection(regionIndex); " + regionIndex);
                    regionSpinner.setSelection(regionIndex);

                    //남녀 차이
                    ArrayAdapter<String> bodyA = new ArrayAdapter<>(ProfileEditActivity.this, R.layout.spinner_text);
                    // Body-shape entries depend on sex, so this adapter is built here rather than
                    // in onCreate. It has to be set before the bodyShapeSpinner selection further
                    // down.
                    if (data.get("mbrSex").equals("M")) {
                        bodyA.addAll(getResources().getStringArray(R.array.man_body_shape_mod));
                    } else {
                        bodyA.addAll(getResources().getStringArray(R.array.woman_body_shape_mod));
                    }
                    bodyShapeSpinner.setAdapter(bodyA);


                    schoolInput.setText(data.get("school"));

                    religionCode = Integer.parseInt(data.get("rlgCd"));

                    // Religion code 99 selects the last entry. Any other code is 1-based, so "03"
                    // selects index 2.
                    if (religionCode == 99) {
                        religionSpinner.setSelection(getResources().getStringArray(R.array.religion_cases_mod).length - 1);
                    } else {
                        religionSpinner.setSelection(religionCode - 1);
                    }

                    if (data.get("bTyp").equals("A")) {
                        bloodARadio.setChecked(true);
                    } else if (data.get("bTyp").equals("B")) {
                        bloodBRadio.setChecked(true);
                    } else if (data.get("bTyp").equals("AB")) {
                        bloodABRadio.setChecked(true);
                    } else if (data.get("bTyp").equals("O")) {
                        bloodORadio.setChecked(true);
                    }

                    // "Y" selects entry 0 and anything else selects entry 1. For a round trip
                    // through setHttpData, these two entries must be the texts it maps to "Y" and
                    // "N".
                    if (data.get("skYn").equals("Y")) {
                        smokeSpinner.setSelection(0);
                    } else {
                        smokeSpinner.setSelection(1);
                    }

                    alcoholCode = Integer.parseInt(data.get("alcCd"));
                    Log.d(TAG, "data.get(\"alcCd\") " + data.get("alcCd"));
                    // Alcohol uses the same rule as religion: 99 selects the last entry, and any
                    // other code minus one is the index.
                    if (alcoholCode == 99) {
                        drinkSpinner.setSelection(getResources().getStringArray(R.array.drink_cases_mod).length - 1);
                    } else {
                        drinkSpinner.setSelection(alcoholCode - 1);
                    }

                    String birth = data.get("birDt");
                    // "19900507" becomes "1990. 05. 07", the form the birth dialog parses and
                    // setHttpData strips.
                    birth = birth.substring(0, 4) + ". " + birth.substring(4, 6) + ". " + birth.substring(6);
                    birthInput.setText(birth);

                    // The height index is the value minus 141, so "170" selects entry 29 of
                    // height_arrays_mod. setHttpData later sends that entry's text.
                    heightIndex = Integer.parseInt(data.get("height")) - 141;
                    Log.d(TAG, "Integer.parseInt(data.get(\"height\")) - 141 " + heightIndex);
                    Log.d(TAG, "data.get(\"height\")) " + data.get("height"));
                    heightSpinner.setSelection(heightIndex);

                    bodyTypeCode = Integer.parseInt(data.get("bodTypCd"));
                    Log.d(TAG, "data.get(\"bodTypCd\") " + bodyTypeCode);
                    // The body-type code is 1-based, so "02" selects index 1 of the adapter set
                    // above.
                    bodyShapeSpinner.setSelection(bodyTypeCode - 1);

                    majorInput.setText(data.get("major"));
                    jobInput.setText(data.get("job"));

                    // Eleven slots, one for each code from "01" to "11". The loop sets them to
                    // false again, although a new Java boolean array already starts all false.
                    boolean[] perTmp = new boolean[11];

                    for (i = 0; i < perTmp.length; i++) {
                        perTmp[i] = false;
                    }

                    int i1 = Integer.parseInt(data.get("perCd1"));
                    int i2 = Integer.parseInt(data.get("perCd2"));
                    int i3 = Integer.parseInt(data.get("perCd3"));
                    Log.d(TAG, "data.get(\"perCd1\") " + i1 + " " + i2 + " " + i3);
                    // Codes become 0-based indices, so "01", "05" and "10" check slots 0, 4 and 9.
                    perTmp[Integer.parseInt(data.get("perCd1")) - 1] = true;
                    perTmp[Integer.parseInt(data.get("perCd2")) - 1] = true;
                    perTmp[Integer.parseInt(data.get("perCd3")) - 1] = true;

                    Log.d(TAG, "perTmp " + perTmp.length);
                    personalitySpinner.setSelected(perTmp);

                    Log.d(TAG, "End Multipart");
                }
            }
        });

        multipartHttpAsyncTask.execute(new HashMap<>(mProfileInfo));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CHARGE_BERRY && resultCode == 99999) {
            setResult(99999);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isUsedBerry) {
            AlertDialog.Builder alertD = new AlertDialog.Builder(ProfileEditActivity.this);

            alertD.setMessage("베리를 사용하셨습니다. 변경 내용 저장 후 종료할까요?\n이미 사용된 베리는 환불되지 않습니다.");

            alertD.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finishBtn.setEnabled(false);

                    setHttpData();
                }
            });

            alertD.setNegativeButton("저장안함", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    setResult(RESULT_OK);
                    finish();
                }
            });

            alertD.show();
        } else {
            AlertDialog.Builder alertD = new AlertDialog.Builder(ProfileEditActivity.this);

            alertD.setMessage("현재 내용 저장 후 종료할까요?");

            alertD.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finishBtn.setEnabled(false);

                    setHttpData();
                }
            });

            alertD.setNegativeButton("저장안함", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    setResult(RESULT_OK);
                    finish();
                }
            });

            alertD.show();
        }
    }

    /**
     * Closes the screen with result 99999 when the finish broadcast arrives. It is registered in
     * onResume and unregistered in onPause, so it only fires while the screen is in the
     * foreground.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProfileEditActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Each pause removes the receiver that the last
        // resume added.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // The permission argument accepts broadcasts only from senders holding the app's
        // C2D_MESSAGE permission. The action string must match the one the senders use.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
