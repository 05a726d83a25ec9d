/*
 * Builds a single-choice AlertDialog listing the given labels and reports the user's action
 * through two abstract hooks the caller supplies. Tapping a row calls itemClick with that row's
 * index and then dismisses; the cancel button dismisses first and then calls cancelClick.
 */
package am.mister.misterambiz.fragments;

import am.mister.misterambiz.R;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public abstract class CompanyChooseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Passed as the initially checked row; -1 leaves no row checked.
     */
    private int selectedPosition;
    private List<String> names;

    public CompanyChooseDialogFragment(int selectedPosition, List<String> names) {
        this.names = names;
        this.selectedPosition = selectedPosition;
    }

    public AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_company);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelClick();
            }
        });
        builder.setSingleChoiceItems(names.toArray(new CharSequence[names.size()])
                , selectedPosition, selectItemListener);
        return builder.create();
    }

    public abstract void cancelClick();
    
    public abstract void itemClick(int position);

    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * createDialog is called.
     */
    private DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            itemClick(item);
            dialog.dismiss();
        }
    };
}
