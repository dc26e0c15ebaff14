/*
 * Keeps the game's saved state in static fields and moves it to and from record 1 of the "save"
 * record store as one DataOutputStream blob. load opens the store and reads every field in a fixed
 * order, then GameSave.frameData and both GameSave.saveSlots arrays; any exception instead takes
 * the default path through GameSave.resetSave. save writes the same fields in the same order, so
 * the two methods must change together: a field added, removed or resized in only one shifts every
 * later value. load also advances the daily progress counter when the stored date is not today,
 * and startProgress and setVolumeStep persist their change at once through save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class Persistence {
    public static RecordStore recordStore;
    /**
     * Set to the current time by load and startProgress before isToday or stampToday reads it;
     * nothing else here refreshes it, so the date check uses the time of the last such call.
     */
    public static Calendar calendar = Calendar.getInstance();

    public static boolean firstLaunch, newPageUnlocked, resumeAvailable, bonusEnabled;
    /**
     * A progress below 0 means the daily pages have not started (see startProgress); load only
     * advances it while it is in 0..29, so it stops at 30.
     */
    public static byte volumeStep = 2, progress, day, month;
    public static short year;
    public static byte stageAScore;
    public static short stageAFlags;
    public static short savedQuestion;
    public static byte savedSeqStep, savedSeqScore;
    public static short savedFlags;
    public static byte bestAverage;
    public static short stageBScore;
    public static byte[] recentVariants = new byte[2];
    public static byte savedVariantStep;
    public static short savedVariantScore;
    public static byte correctAnswers, previousCorrectAnswers;
    public static short bestScore;
    /**
     * Exactly 32 flags; the loops in load and save hardcode 32, so resizing this array needs both
     * loops changed.
     */
    public static boolean[] answers = new boolean[32];

    public static final void load() {
        calendar.setTime(new Date());
        try {
            recordStore = RecordStore.openRecordStore("save", true);
            // On a store just created there is no record 1, so getRecord throws and control lands
            // in the catch with the defaults.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            firstLaunch = in.readBoolean();
            newPageUnlocked = in.readBoolean();
            resumeAvailable = in.readBoolean();
            bonusEnabled = in.readBoolean();
            volumeStep = in.readByte();
            progress = in.readByte();
            day = in.readByte();
            month = in.readByte();
            year = in.readShort();
            stageAScore = in.readByte();
            stageAFlags = in.readShort();
            savedQuestion = in.readShort();
            savedSeqStep = in.readByte();
            savedSeqScore = in.readByte();
            savedFlags = in.readShort();
            bestAverage = in.readByte();
            stageBScore = in.readShort();
            recentVariants[0] = in.readByte();
            recentVariants[1] = in.readByte();
            savedVariantStep = in.readByte();
            savedVariantScore = in.readShort();
            correctAnswers = in.readByte();
            previousCorrectAnswers = in.readByte();
            bestScore = in.readShort();
            for (int i = 0; i < 32; i++) {
                answers[i] = in.readBoolean();
            }
            // readFully fills each existing array to its current length, so the record layout
            // depends on these array sizes; a record that is too short throws EOFException and
            // resets everything to defaults.
            in.readFully(GameSave.frameData);
            in.readFully(GameSave.saveSlots[0]);
            in.readFully(GameSave.saveSlots[1]);
        } catch (Exception e) {
            // fresh or unreadable store: defaults (resetSave saves them)
            volumeStep = (byte) SoundPlayer.volumeIndex;
            bonusEnabled = false;
            GameSave.resetSave();
        }
        SoundPlayer.volumeIndex = volumeStep;
        // a new day unlocks the next page and shows it once from "Play"
        if (progress >= 0 && progress < 30 && !isToday()) {
            // The date is stamped in the same step, so a second load on the same day does not
            // advance again; for example, progress 3 stamped yesterday becomes 4, the page flag is
            // set and the record is saved.
            progress++;
            stampToday();
            newPageUnlocked = true;
            save();
        }
    }

    /**
     * Writes the fields in exactly the order load reads them. The first record added to a new
     * store gets id 1, the id load reads, and later saves overwrite it. Every exception is
     * swallowed, so save never throws to its caller.
     */
    public static final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(firstLaunch);
            out.writeBoolean(newPageUnlocked);
            out.writeBoolean(resumeAvailable);
            out.writeBoolean(bonusEnabled);
            out.writeByte(volumeStep);
            out.writeByte(progress);
            out.writeByte(day);
            out.writeByte(month);
            out.writeShort(year);
            out.writeByte(stageAScore);
            out.writeShort(stageAFlags);
            out.writeShort(savedQuestion);
            out.writeByte(savedSeqStep);
            out.writeByte(savedSeqScore);
            out.writeShort(savedFlags);
            out.writeByte(bestAverage);
            out.writeShort(stageBScore);
            out.writeByte(recentVariants[0]);
            out.writeByte(recentVariants[1]);
            out.writeByte(savedVariantStep);
            out.writeShort(savedVariantScore);
            out.writeByte(correctAnswers);
            out.writeByte(previousCorrectAnswers);
            out.writeShort(bestScore);
            for (int i = 0; i < 32; i++) {
                out.writeBoolean(answers[i]);
            }
            out.write(GameSave.frameData);
            out.write(GameSave.saveSlots[0]);
            out.write(GameSave.saveSlots[1]);
            out.flush();
            byte[] data = bytes.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only a negative progress starts the count; the calendar is refreshed first so the stamp is
     * the time of this call rather than of load, and any later call does nothing.
     */
    public static final void startProgress() {
        if (progress < 0) {
            calendar.setTime(new Date());
            progress = 0;
            stampToday();
            save();
        }
    }

    /**
     * Saves at once but does not change SoundPlayer.volumeIndex.
     */
    public static final void setVolumeStep(int step) {
        volumeStep = (byte) step;
        save();
    }

    // the same expressions as GameSave.resetSave, so the comparison is consistent
    private static final boolean isToday() {
        // All three parts must match; Calendar.MONTH counts from 0, the same way stampToday stores
        // it.
        return day == (byte) calendar.get(Calendar.DATE) && month == (byte) calendar.get(Calendar.MONTH)
                && year == (short) calendar.get(Calendar.YEAR);
    }

    /**
     * Stores the calendar's date in the three truncated fields that isToday compares against.
     */
    private static final void stampToday() {
        day = (byte) calendar.get(Calendar.DATE);
        month = (byte) calendar.get(Calendar.MONTH);
        year = (short) calendar.get(Calendar.YEAR);
    }
}
