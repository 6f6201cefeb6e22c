package com.dorvovik.toolwhatsapp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvovik.toolwhatsapp.R;

/**
 * The phone step of login: hands the number back to MainActivity as the "phone" extra, digits
 * only, without the "+". The SMS code check is a sign-in service and is not part of this app.
 */
public class AuthOTP extends AppCompatActivity {
    EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_otp);

        phoneEdit = findViewById(R.id.edphone);
        TextView verifyButton = findViewById(R.id.btnverify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneEdit.getText().toString().replaceAll("[^0-9]", "");
                if (phone.equals("")) {
                    phoneEdit.setError(getString(R.string.enter_phone));
                    return;
                }
                Intent result = new Intent();
                result.putExtra("phone", phone);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
