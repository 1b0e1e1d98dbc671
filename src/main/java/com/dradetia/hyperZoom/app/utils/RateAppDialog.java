/*
 * Shows a dialog asking the user to rate the app, with one button that opens the store listing
 * through LinkUtils and one that just closes the dialog.
 */
package com.dradetia.hyperZoom.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.dradetia.hyperZoom.R;

public class RateAppDialog {
    public static void show(final Activity p_activity) {
        // Wrapping the activity in a Holo light min-width dialog theme styles this dialog
        // regardless of the activity's own theme.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(p_activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));

        // помещаем заголовок
        alertDialogBuilder.setTitle(p_activity.getString(R.string.rateApp_title));

        // помещаем запрос
        alertDialogBuilder
                .setMessage(p_activity.getString(R.string.rateApp_subtitle))
                .setPositiveButton(p_activity.getString(R.string.rateApp_yes), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // p_activity is final so these anonymous listeners can use it; the
                                // rate button opens the listing first and only then closes the
                                // dialog.
                                LinkUtils.openRateThisApp(p_activity);
                                dialog.dismiss();
                            }
                        }
                )

                .setNegativeButton(p_activity.getString(R.string.rateApp_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Later only closes the dialog and stores nothing, so when to show
                                // it again is left to the caller.
                                dialog.dismiss();
                            }
                        }
                );

        // создаем диалоговое окно
        AlertDialog alertDialog = alertDialogBuilder.create();

        // показываем сообщение
        alertDialog.show();
    }
}
