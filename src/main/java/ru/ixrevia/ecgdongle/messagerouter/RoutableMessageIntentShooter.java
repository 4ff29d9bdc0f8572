/*
 * Sends a payload wrapped in a RoutableMessage to a fixed Activity class and route by starting
 * that Activity with the message inside a nested Bundle extra. The shooter is itself Parcelable
 * and stores the route and the Activity class name, so it can be handed to another component that
 * sends messages later. extractMessage is the receiving side and unpacks the message from the
 * Intent.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;

public class RoutableMessageIntentShooter<T extends Parcelable> implements Parcelable {

    private final List<String> route;
    private final Class<? extends Activity> activityClass;

    public RoutableMessageIntentShooter(Class<? extends Activity> activity, List<String> route) {
        this.activityClass = activity;
        this.route = route;
    }

    public static RoutableMessage<?> extractMessage(Intent intent) {
        // The outer extra and the inner Bundle entry both use the key messageRouter.message,
        // matching the nesting that sendMessage builds.
        if (intent.hasExtra("messageRouter.message")) {
            Bundle message = intent.getBundleExtra("messageRouter.message");
            if (message != null) {
                //без этого бандл не готов поделиться парсебелом
                message.setClassLoader(RoutableMessage.class.getClassLoader());
                return message.getParcelable("messageRouter.message");
            }
        }
        // Null when the Intent has no message extra or the Bundle is null.
        return null;
    }

    public void sendMessage(Context c, T payload) {
        // A new message starts at route index 0, at the first tag.
        RoutableMessage<T> message = new RoutableMessage<>(route, payload);
        Intent intent = new Intent(c, activityClass);
        Bundle internal = new Bundle();
        internal.putParcelable("messageRouter.message", message);
        intent.putExtra("messageRouter.message", internal);
        // Started directly from the given Context, with no Intent flags added.
        c.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.route);
        // Only the class name is written; the payload type parameter is not kept.
        dest.writeString(activityClass.getCanonicalName());
    }

    protected RoutableMessageIntentShooter(Parcel in) {
        this.route = in.createStringArrayList();
        String clazz = in.readString();
        Class resolved;
        try {
            resolved = Class.forName(clazz);
        } catch (Exception e) {
            Log.e("RMIS", "RoutableMessageIntentShooter: ", e);
            CrashReporter.report(e);
            resolved = MainActivityEcgStick.class;
        }
        this.activityClass = resolved;
    }

    public static final Creator<RoutableMessageIntentShooter> CREATOR = new Creator<RoutableMessageIntentShooter>() {
        @Override
        public RoutableMessageIntentShooter createFromParcel(Parcel source) {
            return new RoutableMessageIntentShooter(source);
        }

        @Override
        public RoutableMessageIntentShooter[] newArray(int size) {
            return new RoutableMessageIntentShooter[size];
        }
    };
}
