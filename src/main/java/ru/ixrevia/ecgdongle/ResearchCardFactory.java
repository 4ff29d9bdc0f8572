/*
 * Supplies the Research and Export card views with app-specific classes and leaves every other
 * card type to the CardManager default.
 */
package ru.ixrevia.ecgdongle;

import android.content.Context;
import android.view.View;

import java.util.List;

import ru.ixrevia.ecgdongle.ui.cards.CardManager;
import ru.ixrevia.ecgdongle.ui.cards.CardType;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.card.SendResearchPetNetCard;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCardPetNet;

class ResearchCardFactory extends CardManager {

    public ResearchCardFactory(List<String> customCards, FragmentManagerProvider host) {
        super(customCards, host);
    }

    @Override
    protected View createCard(CardType type, Context context) {
        switch (type) {
            case SendResearchToCardioCloud:
                return new SendResearchPetNetCard(context);
            case Export:
                // The export card gets the route from the router field, which is not declared in
                // this class, and the fragment-manager host passed to the constructor.
                return new ExportCardPetNet(context, router.getRoute(), host);
        }
        // Every type not matched in the switch falls through to the base factory.
        return super.createCard(type, context);
    }
}
