/*
 * Extends a session with research-level reads, saves and deletes over ResearchDao,
 * ResearchFileDao, DiaryTable and CardioCloudResearchDao. Instance methods use the session's open
 * handle and create the file and diary DAOs on first use. Static methods each open a short session
 * inside the lock, do one operation and close it before returning. File and diary rows point to
 * their research, so a full load goes through updateResearchLinks and a full delete through
 * updateResearch.
 */
package ru.ixrevia.common.database;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.model.NamedItem;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.managers.ProfileRegistry;

public class ResearchDatabase extends DatabaseSession
{

    public ResearchDatabase(Context context, boolean canWrite)
    {
        super(context, canWrite);
        synchronized(lock) {
            // The research DAO is made at once; the others wait until a method needs them.
            researchTable = new ResearchDao(database);
        }
    }

    /**
     * Fills the research with its file records and diary sessions. The DiaryTable is built with
     * the first registry passed, and later calls on this session reuse it.
     */
    public void updateResearchLinks(Research research, ProfileRegistry registry)
    {
        synchronized(lock) {
            if (fileTable == null)
                fileTable = new ResearchFileDao(database);
            if (diaryTable == null)
                diaryTable = new DiaryTable(database, registry);
            fileTable.attachFiles(research);
            diaryTable.loadByResearch(research);
        }
    }

    /**
     * Deletes a research with everything linked to it. Files are attached first so removeFile can
     * run on each stored file, and then the file rows, diary rows and the research row are
     * deleted.
     */
    public void updateResearch(Research research, ProfileRegistry registry) {
        synchronized(lock) {
            if (fileTable == null)
                fileTable = new ResearchFileDao(database);
            if (diaryTable == null)
                diaryTable = new DiaryTable(database, registry);
            fileTable.attachFiles(research);
            for (RecordFile chunk: research.getEvents()){
                chunk.removeFile();
            }
            fileTable.deleteByResearchId(research);
            diaryTable.deleteByResearch(research);
            researchTable.deleteById(research.getNumber());
        }
    }

    public List<NamedItem> loadDiaryActions() {
        synchronized(lock) {
            DiaryActionTable table = new DiaryActionTable(database);
            // No where clause is given, so every diary action row is returned.
            return table.findAllWhere(null);
        }
    }

    /**
     * Counts cloud research rows between since and until through a short read-only session.
     */
    public static int countBetween(Context context, long since, long until) {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(context, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            int count = ccrd.countBetween(since, until);
            d.close();
            return count;
        }
    }

    public int countFiles() {
        synchronized(lock) {
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(database);
            // Counts through CardioCloudResearchDao, not ResearchFileDao.
            return ccrd.countWhere("");
        }
    }

    public int countResearches() {
        synchronized(lock) {
            return researchTable.countWhere("");
        }
    }


    public static void removeFile(Context context, Payment payment) {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(context, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            // The row is chosen by the payment's id.
            ccrd.deleteById(payment.getId());
            d.close();
        }
    }

    public static Research loadResearch(int id, Context context, ProfileRegistry registry)
    {
        synchronized(lock) {
            ResearchDatabase profileDatabase = new ResearchDatabase(context, false);
            Research r = profileDatabase.researchTable.findById(id);
            // When no research has this id, null is returned and no links are loaded.
            if (r != null)
                profileDatabase.updateResearchLinks(r, registry);
            profileDatabase.close();
            return r;
        }
    }

    public static List<Research> loadResearchesForProfile(Profile profile, Context ctx) {
        synchronized(lock) {
            ResearchDatabase db = new ResearchDatabase(ctx, false);
            // For a uid of 5 this gives "profile_id = 5".
            String where = String.format(Locale.US, "%s = %d", "profile_id", profile.getUid());
            List<Research> res = db.researchTable.findAllWhere(where);
            db.close();
            // The list is stored on the profile after the session is closed, and is also returned.
            profile.setResearches(res);
            return res;
        }
    }

    public static List<Research> loadResearchesSince(long since, Profile profile, Context ctx) {
        synchronized(lock) {
            ResearchDatabase db = new ResearchDatabase(ctx, false);
            List<Research> res = db.researchTable.findByProfileSince(profile, since);
            db.close();
            return res;
        }
    }

    public static Payment[] loadAllFiles(Context ctx)
    {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(ctx, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            Payment[] res = ccrd.findUnfinished();
            d.close();
            return res;
        }
    }

    public static Payment loadFile(Context ctx, int research_id)
    {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(ctx, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            Payment res = ccrd.findByResearchId(research_id);
            d.close();
            return res;
        }
    }

    public static Payment loadFileByName(Context ctx, String request_id)
    {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(ctx, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            Payment res = ccrd.findByRequestId(request_id);
            d.close();
            return res;
        }
    }

    public static void saveFile(Context ctx, Payment file) {
        synchronized(lock) {
            ResearchDatabase d = new ResearchDatabase(ctx, false);
            CardioCloudResearchDao ccrd = new CardioCloudResearchDao(d.database);
            ccrd.save(file);
            d.close();
        }
    }

    public static void saveSample(RecordFile chunk, Context context) {
        synchronized(lock) {
            // A plain writable session is enough, since only the file DAO is used.
            DatabaseSession d = new DatabaseSession(context, true);
            ResearchFileDao table = new ResearchFileDao(d.database);
            table.save(chunk);
            d.close();
        }
    }

    public static void saveResearch(Research research, Context context) {
        // A null research returns before any database is opened.
        if (research == null)
            return;
        synchronized(lock) {
            DatabaseSession profileDatabase = new DatabaseSession(context, true);
            BaseDao<Research> books_dao = new ResearchDao(profileDatabase.database);
            BaseDao<RecordFile> chunks_dao = new ResearchFileDao(profileDatabase.database);
            // The research row is saved before its files.
            books_dao.save(research);
            // Only files that have not been stored yet get saved.
            for (RecordFile chunk : research.getEvents()) {
                if (chunk.getId() == 0)
                    chunks_dao.save(chunk);
            }
            profileDatabase.close();
        }
    }

}
