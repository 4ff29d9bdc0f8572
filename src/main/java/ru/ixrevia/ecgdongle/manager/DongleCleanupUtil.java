/*
 * Deletes the stored files of every on-disk research of the guest profile except the one with the
 * highest id, on AsyncTask's thread pool. removeExtraDongles only creates and starts a
 * CleanupTask. The task builds the sorted list and deletes in the background, holding a lock on
 * the class so that overlapping runs do not interleave.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.managers.ProfileManager;

public class DongleCleanupUtil {
    private static class CleanupTask extends AsyncTask {
        Context context;

        public CleanupTask(Context c) {
            context = c;
        }

        private List<Research> findDongles() {
            //загружаем исследования профиля и оставляем только те, что есть на диске
            List<Research> researches = ResearchDatabase.loadResearchesForProfile(
                    ProfileManager.getInstance(context).getGuestProfile(), context);
            List<Research> dongleRes = new ArrayList<>();
            for (int i=0; i<researches.size(); i++) {
                if (researches.get(i).existsOnDisk(context)) dongleRes.add(researches.get(i));
            }
            //сортируем по id
            Collections.sort(dongleRes, (research, t1) -> research.getId() - t1.getId());
            return dongleRes;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            synchronized (DongleCleanupUtil.class) {
                List<Research> dongleResearches = findDongles();
                // With zero or one research on disk there is nothing to delete besides the one
                // that is kept.
                if (dongleResearches.size() < 2) return null;
                //удаляем всё, кроме последнего
                for (int i = 0; i < dongleResearches.size()-1; i++) {
                    dongleResearches.get(i).deleteFiles(context);
                }
                return null;
            }
        }
    }

    public static void removeExtraDongles(Context c) {
        CleanupTask task = new CleanupTask(c);
        // Uses the shared pool, so the caller returns at once and gets no signal when cleanup
        // ends.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
