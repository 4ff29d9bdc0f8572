package ru.ixrevia.ecgdongle.ui.cards;

/**
 * Card kinds; ordinals index CardManager's array and names form saved-state keys.
 */
public enum CardType {
    RateUs,
    ResearchResults,
    ResearchResults2,
    SendResearchToCardioCloud,
    PayCardioCloudResearch,
    Export,
    SendOmc,
}
