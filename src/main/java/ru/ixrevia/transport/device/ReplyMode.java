/*
 * Reply handling modes that act as two bit flags over their ordinals: No = 0, SingleCommand = 1,
 * DuplicateReplies = 2 and SingleCommandIgnoreBadReplies = 3. combine ORs these bits and subtract
 * clears them, so the constant order must stay as it is. allowsRetry is false exactly for the odd
 * ordinals, and isDuplicating is true exactly for ordinals 2 and 3.
 */
package ru.ixrevia.transport.device;

public enum ReplyMode {
    No,
    SingleCommand,
    DuplicateReplies,
    SingleCommandIgnoreBadReplies;

    public boolean allowsRetry() {
        switch (this) {
            case SingleCommand:
            case SingleCommandIgnoreBadReplies:
                return false;
        }
        return true;
    }

    public ReplyMode combine(ReplyMode c) {
        // For example, SingleCommand | DuplicateReplies = 1 | 2 = 3, which is
        // SingleCommandIgnoreBadReplies.
        return values()[ordinal() | c.ordinal()];
    }

    /**
     * Every case equals ordinal & ~c.ordinal. For example, SingleCommandIgnoreBadReplies minus
     * SingleCommand is 3 & ~1 = 2, which is DuplicateReplies.
     */
    public ReplyMode subtract(ReplyMode c) {
        if (this == c) {
            return No;
        }

        switch (this) {
            case SingleCommand:
                if (c == No || c == DuplicateReplies)
                    return this;
                return No;
            case SingleCommandIgnoreBadReplies:
                if (c == SingleCommand)
                    return DuplicateReplies;
                if (c == DuplicateReplies)
                    return SingleCommand;
                if (c == No)
                    return this;
                return No;
            case DuplicateReplies:
                if (c == SingleCommandIgnoreBadReplies)
                    return No;
                return this;

            default:
                return this;
        }
    }

    /**
     * Each of the four constants returns before the throw. Only a constant outside these cases
     * would reach it.
     */
    public int getReplyCount() {
        switch (this) {
            case SingleCommandIgnoreBadReplies:
            case SingleCommand:
            case DuplicateReplies:
                return 1;

            case No:
                return 0;
            default:
        }
        throw new RuntimeException("not implemented for: " + name());
    }

    public boolean isDuplicating() {
        switch (this) {
            case SingleCommandIgnoreBadReplies:
            case DuplicateReplies:
                return true;
        }
        return false;
    }
}
