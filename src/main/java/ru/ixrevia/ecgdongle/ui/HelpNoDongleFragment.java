/*
 * Static help screen inflated from one layout, reporting a fixed Page to its host and ignoring
 * navigation requests.
 */
package ru.ixrevia.ecgdongle.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.petnet.R;

public class HelpNoDongleFragment extends Fragment
implements PageHost {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_no_dongle, container, false);
    }

    @Override
    public Page getPage() {
        return new Page(24);
    }

    /**
     * Any page passed in is ignored; this screen never changes its content.
     */
    @Override
    public void navigateTo(Page page) {
        // NOP
    }
}
