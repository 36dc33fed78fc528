/*
 * Parses the KYC view model's raw OCR JSON into an ordered map from string-resource name to field
 * value. It renders the map as markdown under a heading and wires confirm and decline to
 * KYCViewModel. If parsing fails, the raw text is shown as one extra field.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentPlainTransactionBinding;
import ru.lorravel.app.mvvm.viewmodels.KYCViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class OCRResultsFragment extends AbstractPayControlFragment<FragmentPlainTransactionBinding, KYCViewModel> {

  @Override
  public View[] getCustomizableViews() {
    return new View[]{mBinding.layoutConfirmationPane.buttonConfirm, mBinding.layoutConfirmationPane.buttonDecline, };
  }

  @Override
  protected void initializeViews() {
    // LinkedHashMap keeps insertion order, so fields appear on screen in the order they are put.
    Map<String, String> ocrResultsMap = new LinkedHashMap<>();
    i("Parsing OCR results");
    try {
      // Throws if the raw text is not JSON, or if field_texts or any later key is missing, and
      // control goes to the catch.
      JSONObject j = new JSONObject(mViewModel.getRawOCRResults()).getJSONObject("field_texts");

      // A failure on a later key leaves the earlier entries in the map, so the fallback entry is
      // appended after those partial fields.
      ocrResultsMap.put("kyc_label_field_passport_name", j.getString("name"));
      ocrResultsMap.put("kyc_label_field_passport_date_of_birth", j.getString("dateofbirth"));
      ocrResultsMap.put("kyc_label_field_passport_sex", j.getString("sex"));
      ocrResultsMap.put("kyc_label_field_passport_address", j.getString("address"));
      ocrResultsMap.put("kyc_label_field_passport_number", j.getString("number"));
      ocrResultsMap.put("kyc_label_field_passport_date_of_issue", j.getString("dateofissue"));
      ocrResultsMap.put("kyc_label_field_passport_place_of_issue", j.getString("placeofissue"));
      ocrResultsMap.put("kyc_label_field_passport_issue_code", j.getString("issuecode"));
    } catch (Exception e) {
      w("Cannot parse OCR results", e);
      ocrResultsMap.put("kyc_label_field_raw_results", mViewModel.getRawOCRResults());
    }

    // The heading is built with "## "; each field is then added as a label followed by its value.
    StringBuilder text = new StringBuilder("## ").append(getString(R.string.kyc_label_confirm_ocr_results)).append("\n\n");

    // Keys are string resource names, resolved at runtime
    for (String key : ocrResultsMap.keySet()) {
      // Each key must match a string resource name. getIdentifier returns 0 for an unknown name,
      // and getString(0) then throws Resources.NotFoundException.
      int resId = getResources().getIdentifier(key, "string", getContext().getPackageName());
      // Two trailing spaces before the newline force a markdown line break, and "__" makes the
      // value bold. Example: name "ivan" becomes "<label>:  \n__IVAN__ \n\n".
      text.append(getResources().getString(resId)).append(":  \n__").append(ocrResultsMap.get(key).toUpperCase()).append("__ \n\n");
    }

    mBinding.labelTransactionText.setText(TextTools.getTextWithMarkDown(text.toString()));
    mBinding.layoutConfirmationPane.buttonConfirm.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Confirming OCR results");
      mViewModel.confirmOCRResults();
    });
    mBinding.layoutConfirmationPane.buttonDecline.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Declining OCR results");
      mViewModel.declineOCRResults();
    });
  }

  @Override
  protected FragmentPlainTransactionBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentPlainTransactionBinding.inflate(inflater, container, false);
  }
}
