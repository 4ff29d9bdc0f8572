package ru.ixrevia.ecgdongle.util.exception;

import ru.ixrevia.common.HandledException;

/**
 * Reported when the user says a research did not start; it marks the report, nothing failed.
 */
public class UserReportResearchNotStartedException extends HandledException {

    public UserReportResearchNotStartedException() {
        super("user reports: research not started");
    }
}
