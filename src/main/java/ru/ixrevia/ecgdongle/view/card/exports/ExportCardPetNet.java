/*
 * An export card whose form uses PetExportController in place of the default controller, and whose
 * profile switch is tinted with the main colour and the female check colour.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.petnet.R;

public class ExportCardPetNet extends ExportCard {

	public ExportCardPetNet(Context context, List<String> route,
			FragmentManagerProvider host) {
		super(context, route, host);
		int male = this.getResources().getColor(R.color.mainColor);
		int female = this.getResources().getColor(R.color.female_check_color);
		this.panel.profileForm.applySwitchTint(male, female, male);
	}

	@Override
	protected ExportController createPanel(ViewGroup host, ExportController.ExportCallback callback) {
		// The base constructor calls this before this class's constructor body runs.
		return new PetExportController(host, callback);
	}
}
