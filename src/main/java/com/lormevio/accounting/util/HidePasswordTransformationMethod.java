package com.lormevio.accounting.util;

import android.text.method.PasswordTransformationMethod;

/**
 * Shows a password field's text as dots again after it was shown in plain text.
 */
public class HidePasswordTransformationMethod extends PasswordTransformationMethod {
}
