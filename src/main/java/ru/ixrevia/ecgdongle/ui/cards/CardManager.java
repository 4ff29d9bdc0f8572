/*
 * Keeps at most one card view per CardType in an array indexed by ordinal, and passes messages and
 * profile updates to those cards. Messages enter through deliver, go into a RouteEndpoint tagged
 * RRCM, and are handed to dispatchMessage, which is that endpoint's callback. saveCards writes
 * each visible card under the key "srf.c_" plus the type name. restoreCards recreates every card
 * whose key appears in the saved state or in the model bundle.
 */
package ru.ixrevia.ecgdongle.ui.cards;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.ResearchConsumer;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;
import ru.ixrevia.ecgdongle.view.card.ProfileCard;
import ru.ixrevia.ecgdongle.view.card.RateUsCard;
import ru.ixrevia.ecgdongle.view.card.ResearchResultsCard2;
import ru.ixrevia.ecgdongle.view.card.SendResearchToCardioCloudCard;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCard;

public class CardManager implements RouteListener {
    /**
     * Slots stay null until getOrCreateCard or setResearchResults2Card fills them.
     */
    View[] cards = new View[CardType.values().length];
    protected final RouteEndpoint router;
    protected final FragmentManagerProvider host;

    private PatientInfo profile;

    public CardManager(List<String> route, FragmentManagerProvider host) {
        // getRouteTag reads no field, so it can be called here before host is assigned.
        router = new RouteEndpoint(route, getRouteTag(), this::dispatchMessage);
        this.host = host;
    }

    /**
     * Saved instance state wins over the model, and the result is null if neither bundle has the
     * key.
     */
    private Bundle findStateBundle(Bundle savedInstanceState, String attr, Bundle model) {
        if (savedInstanceState != null && savedInstanceState.containsKey(attr)) {
            return savedInstanceState.getBundle(attr);
        }

        if (model.containsKey(attr)) {
            return model.getBundle(attr);
        }

        return null;
    }

    /**
     * ProfileCards register this method as their callback in getOrCreateCard, so a profile
     * reported by one card is stored and pushed to every ProfileCard currently present.
     */
    private void applyProfile(PatientInfo info) {
        profile = info;
        for (View card : cards) {
            if (card instanceof ProfileCard) {
                ((ProfileCard) card).setProfile(info);
            }
        }
    }

    /**
     * Only the first matching card in ordinal order gets the message. Cards that are not
     * RouteListeners are skipped, and a message with no match is dropped.
     */
    private void dispatchMessage(RoutableMessage<? extends Parcelable> message) {
        for (View card : cards) {
            if (card instanceof RouteListener
                    && message.matchesCurrentTag(((RouteListener) card).getRouteTag())) {
                ((RouteListener) card).deliver(message);
                return;
            }
        }
    }

    /**
     * ResearchResults, ResearchResults2 and SendOmc reach the default branch and throw, so
     * ResearchResults2 is placed through setResearchResults2Card instead.
     */
    protected View createCard(CardType card, Context context) {
        switch (card) {
            case RateUs:
                return new RateUsCard(context);

            case SendResearchToCardioCloud:
                return new SendResearchToCardioCloudCard(context);

            case PayCardioCloudResearch:
                return new PayCardioCloudResearchCard(context);

            case Export:
                return new ExportCard(context, router.getRoute(), host);

            default:
                throw new IllegalArgumentException(
                        "createCard not implemented for card; " + card.name());
        }
    }

    public View getCard(CardType card) {
        return cards[card.ordinal()];
    }

    /**
     * A card is created at most once per type, and a ProfileCard is wired to applyProfile only at
     * creation.
     */
    public View getOrCreateCard(CardType card, Context context) {
        int oridinal = card.ordinal();
        if (cards[oridinal] == null) {
            cards[oridinal] = createCard(card, context);
            if (cards[oridinal] instanceof ProfileCard) {
                ((ProfileCard) cards[oridinal])
                        .setProfileCallback(this::applyProfile);
            }
        }

        return cards[oridinal];
    }

    /**
     * These getters return null when the card has not been created or set yet.
     */
    public PayCardioCloudResearchCard getPayCardioCloudResearchCard() {
        return (PayCardioCloudResearchCard) getCard(CardType.PayCardioCloudResearch);
    }

    public ResearchResultsCard2 getResearchResults2Card() {
        return (ResearchResultsCard2) getCard(CardType.ResearchResults2);
    }

    public SendResearchToCardioCloudCard getSendResearchCard() {
        return (SendResearchToCardioCloudCard) getCard(CardType.SendResearchToCardioCloud);
    }

    /*
        Restores cards array by using provided state and model bundles
     */
    public View[] restoreCards(
            Bundle savedInstanceState,
            Bundle model,
            Context context,
            ResearchStorage research) {
        // With no saved state nothing is restored, even if the model holds card keys. Past this
        // point model is read directly, so it must not be null.
        if (savedInstanceState == null) {
            return null;
        }

        CardType[] types = CardType.values();
        // This local array shadows the field. The returned array holds only the restored cards,
        // while getOrCreateCard also records them in the field.
        View[] cards = new View[types.length];

        for (int i = 0; i < types.length; ++i) {
            CardType card = types[i];
            // For example, the Export card is keyed "srf.c_Export".
            String attr = "srf.c_" + card.name();
            if (savedInstanceState.containsKey(attr) || model.containsKey(attr)) {
                // If a key is present for a type that createCard does not build and that is not
                // already set, this call throws.
                View view = getOrCreateCard(card, context);
                if (view instanceof StatefulView) {
                    ((StatefulView) view).restoreState(findStateBundle(savedInstanceState, attr, model));
                }

                if (view instanceof ResearchConsumer) {
                    ((ResearchConsumer) view).setResearch(research);
                }

                cards[i] = view;
            }
        }

        return cards;
    }

    /*
        Fills provided bundle with state of saved cards
     */
    public void saveCards(Bundle outState) {
        CardType[] types = CardType.values();
        for (int i = 0; i < types.length; ++i) {
            CardType card = types[i];
            View view = getCard(card);
            String attr = "srf.c_" + card.name();
            // A hidden or missing card has its key removed, so a later restore skips it. A visible
            // card that is not stateful gets a boolean marker, so restore still recreates it.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                if (view instanceof StatefulView) {
                    Bundle bundle = new Bundle();
                    ((StatefulView) view).onSaveInstanceState(bundle);
                    outState.putBundle(attr, bundle);
                } else {
                    outState.putBoolean(attr, true);
                }
            } else {
                outState.remove(attr);
            }
        }
    }

    /**
     * This card is placed directly rather than built by createCard, and no profile callback is
     * wired here.
     */
    public void setResearchResults2Card(ResearchResultsCard2 card) {
        cards[CardType.ResearchResults2.ordinal()] = card;
    }

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        router.deliver(message);
    }

    @Override
    public String getRouteTag() {
        return "RRCM";
    }
}
