package com.jalnodor.megapos.gui.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Keeps the amount typed in an EditText formatted as money, such as "$1,500". A field that is
 * emptied stays empty.
 */
public class MoneyTextWatcher implements TextWatcher
{
	private final EditText editText;

	public MoneyTextWatcher(EditText editText)
	{
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		String typed = editable.toString();
		if (typed.isEmpty())
			return;
		String formatted = formatCurrency(parseInt(typed));
		if (!formatted.equals(typed))
		{
			// Removed while the text is replaced, so that the change does not call it again.
			editText.removeTextChangedListener(this);
			editText.setText(formatted);
			editText.setSelection(formatted.length());
			editText.addTextChangedListener(this);
		}
	}

	public static String formatCurrency(int value)
	{
		return new DecimalFormat("$#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	/**
	 * The inverse of formatCurrency: the digits of the text, 0 when it has none.
	 */
	public static int parseInt(String text)
	{
		String digits = text.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
