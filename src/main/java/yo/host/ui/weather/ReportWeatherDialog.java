/*
 * Shows a list dialog with one row per title from WeatherConditions.VALUES. Tapping a row stores
 * that condition in ReportedWeather.last and sets isReportSent. Closing the dialog in any way then
 * passes the dismiss on to onDismissListener, which can check isReportSent to tell a pick from a
 * back-out.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import mobile.data.weather.api.current.ReportedWeather;
import mobile.data.weather.api.current.WeatherConditions;
import rs.lib.mp.locale.Localization;

/**
 * The user reports the weather: picking a condition sends the report (ReportedWeather.last,
 * isReportSent). onDismissListener hears the dialog go.
 */
public class ReportWeatherDialog extends DialogFragment {
    public DialogInterface.OnDismissListener onDismissListener;
    public boolean isReportSent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The titles are built index by index from VALUES, so the tapped row's index, which, maps
        // back to the same condition at VALUES[which].
        String[] titles = new String[WeatherConditions.VALUES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = WeatherConditions.Companion.getTitle(WeatherConditions.VALUES[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(Localization.get("What is the weather like?"))
                .setItems(titles, (dialog, which) -> {
                    ReportedWeather.last.value = WeatherConditions.VALUES[which];
                    isReportSent = true;
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
