package net.pelvonia.android.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvetec.filechooser.controller.FileChooserActivity;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.utilities.ColorPickerDialog;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notes: keeping notes, their attachments and recordings, and turning a note into a work plan. */
public class NoteTest extends OaTest {

    private DBManager db() {
        return DBManager.getInstance(app);
    }

    /** A note stored as NoteAdd stores it. */
    private NotesInfo note(String title, String modified) {
        NotesInfo note = new NotesInfo();
        note.title = title;
        note.noteContent = title + "的内容";
        note.useTimes = -1;
        note.useCount = -1;
        note.postDate = modified;
        note.modifyDate = modified;
        note._id = (int) db().addNotes(note);
        new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Notes/" + note._id + "/").mkdirs();
        return saved(note._id);
    }

    private NotesInfo saved(int id) {
        for (NotesInfo note : db().getNotesData(true, "#all")) {
            if (note._id == id) {
                return note;
            }
        }
        throw new AssertionError("no note " + id);
    }

    private static List<String> titles(AdapterView<?> view) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.add(((NotesInfo) view.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void writeALockedNoteAndFindItInTheList() throws Exception {
        NoteMainPage main = open(NoteMainPage.class, new Intent());
        assertEquals("我的记事本\t[0]", text(main, R.id.title_main));
        main.findViewById(R.id.add_btn).performClick();
        assertTrue(main.isFinishing());
        NoteAdd add = open(NoteAdd.class, shadowOf(main).getNextStartedActivity());

        add.findViewById(R.id.title_add).performClick();
        assertEquals("请输入记事标题", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getNotesData(true, "#all").isEmpty());
        ((EditText) add.findViewById(R.id.title_txt)).setText("周会");
        ((EditText) add.findViewById(R.id.txtPlace)).setText("三楼会议室");
        ((EditText) add.findViewById(R.id.note_txt)).setText("讨论季度计划");
        add.findViewById(R.id.lock_btn).performClick();
        assertFalse(add.findViewById(R.id.title_txt).isEnabled());
        add.findViewById(R.id.title_add).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        NotesInfo stored = db().getNotesData(true, "").get(0);
        assertEquals(Arrays.asList("周会", "三楼会议室", "讨论季度计划"), Arrays.asList(stored.title, stored.place, stored.noteContent));
        assertEquals(1, stored.locked);

        add.findViewById(R.id.back_btn).performClick();
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(NoteMainPage.class.getName(), back.getComponent().getClassName());
        main = open(NoteMainPage.class, back);
        assertEquals("我的记事本\t[1]", text(main, R.id.title_main));
        ListView list = (ListView) main.findViewById(R.id.notes_lis);
        list.performItemClick(null, 0, 0);
        NoteAdd again = open(NoteAdd.class, shadowOf(main).getNextStartedActivity());
        assertEquals("周会", text(again, R.id.title_txt));
        assertFalse(again.findViewById(R.id.note_txt).isEnabled());
        assertEquals("解锁", text(again, R.id.lock_btn));
    }

    @Test
    public void listSortsSearchesSwitchesViewTakesSkinsAndDeletes() throws Exception {
        NotesInfo old = note("旧记事", "2024-01-01 08:00:00");
        note("新记事", "2024-02-01 08:00:00");
        NotesInfo used = new NotesInfo();
        used.title = "用完的记事";
        used.postDate = "2024-03-01 08:00:00";
        used.useTimes = 1;
        db().addNotes(used);
        NoteMainPage main = open(NoteMainPage.class, new Intent());
        ListView list = (ListView) main.findViewById(R.id.notes_lis);
        assertEquals(Arrays.asList("新记事", "旧记事"), titles(list));

        main.findViewById(R.id.sort_btn).performClick();
        assertFalse(ConfigHelper.getNotesSortDesc(main));
        assertEquals(Arrays.asList("旧记事", "新记事"), titles(list));
        ((EditText) main.findViewById(R.id.et_search)).setText("新");
        assertEquals(Arrays.asList("新记事"), titles(list));
        ((EditText) main.findViewById(R.id.et_search)).setText("#all");
        assertEquals(3, list.getAdapter().getCount());
        main.findViewById(R.id.clear_btn).performClick();

        main.findViewById(R.id.mode_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.notes_grd).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        main.findViewById(R.id.mode_btn).performClick();

        main.findViewById(R.id.menu_btn).performClick();
        Dialog skins = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = (AdapterView<?>) skins.findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        int red = main.getResources().getColor(R.color.nt_red);
        assertEquals(red, ConfigHelper.getNotesSkinColor(main));
        assertEquals(red, ((ColorDrawable) main.findViewById(R.id.rl_main).getBackground()).getColor());
        grid.performItemClick(null, NotesSkins.colors.length - 1, 0);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ViewGroup pickerView = (ViewGroup) picker.findViewById(android.R.id.content);
        pickerView = (ViewGroup) pickerView.getChildAt(0);
        ((SeekBar) pickerView.getChildAt(1)).setProgress(0);
        pickerView.getChildAt(4).performClick();
        assertEquals(Color.rgb(0, Color.green(red), Color.blue(red)), ConfigHelper.getNotesSkinColor(main));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("旧记事", ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
        menu.findViewById(R.id.ll_delete).performClick();
        assertEquals(Arrays.asList("新记事"), titles(list));
        assertEquals("我的记事本\t[1]", text(main, R.id.title_main));
        assertFalse(new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Notes/" + old._id).exists());
    }

    @Test
    public void attachAFileAndARecordingThenSearchAndDelete() throws Exception {
        NoteAdd fresh = open(NoteAdd.class, new Intent());
        fresh.findViewById(R.id.title_attach).performClick();
        assertEquals("请先保存记事后再添加附件", ShadowToast.getTextOfLatestToast());

        NotesInfo note = note("周会", "2024-01-01 08:00:00");
        NoteAdd add = open(NoteAdd.class, new Intent().putExtra("data", note));
        add.findViewById(R.id.title_attach).performClick();
        Intent attachIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        NoteAttach attach = open(NoteAttach.class, attachIntent);

        File doc = new File(app.getCacheDir(), "纪要.txt");
        Files.write(doc.toPath(), "纪要内容".getBytes(StandardCharsets.UTF_8));
        // a wide photo taken with the camera turned: stored shrunk to 1280 and upright
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface turned = new ExifInterface(photo.getPath());
        turned.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        turned.saveAttributes();
        // last, a .jpg that is no picture: the import stops with its message and records nothing
        File broken = new File(app.getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes it to null, as a device does
        for (File chosen : new File[] { doc, doc, photo, broken }) {
            attach.findViewById(R.id.add_attach).performClick();
            FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                    shadowOf(attach).getNextStartedActivity()).setup().get();
            shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(chosen)));
            settle();
        }
        assertEquals("选取附件出错，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<NotesAttachInfo> stored = db().queryAllNoteAttaches(note._id);
        assertEquals(3, stored.size());
        String cacheDir = ToolHelper.getAppCacheDirectoryPath(app) + "/Notes/" + note._id + "/";
        assertEquals("纪要内容", new String(Files.readAllBytes(new File(cacheDir + "纪要.txt").toPath()), StandardCharsets.UTF_8));
        // the same name again is kept under a time prefix
        assertTrue(stored.stream().anyMatch(a -> a.fileName.matches("\\d{14}_纪要\\.txt")));
        File kept = new File(cacheDir + "photo.jpg");
        BufferedImage upright = ImageIO.read(kept);
        assertEquals(Arrays.asList(640, 1280), Arrays.asList(upright.getWidth(), upright.getHeight()));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(kept.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(kept.length(), db().queryNoteAttaches("photo.jpg").get(0).fileSize, 0);
        ListView list = (ListView) attach.findViewById(R.id.listview);
        assertEquals(3, rows(list).size());

        // another note's 纪要.txt stays out of this note's search
        NotesAttachInfo other = new NotesAttachInfo();
        other.noteId = note("周报", "2024-01-02 08:00:00")._id;
        other.fileName = "纪要.txt";
        other.fileExtension = "txt";
        other.addDate = "2024-01-02 09:00:00";
        db().addNotesAttach(other);
        ((EditText) attach.findViewById(R.id.et_search)).setText("纪要");
        settle();
        assertEquals(2, rows(list).size());
        ((EditText) attach.findViewById(R.id.et_search)).setText("zzz");
        settle();
        assertEquals(0, rows(list).size());
        ((EditText) attach.findViewById(R.id.et_search)).setText("");
        settle();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete).performClick();
        settle();
        assertEquals(2, db().queryAllNoteAttaches(note._id).size());
        assertEquals(2, rows(list).size());

        attach.findViewById(R.id.back_btn).performClick();
        shadowOf(add).receiveResult(attachIntent, shadowOf(attach).getResultCode(), null);
        assertEquals("附件[2]", text(add, R.id.title_attach));

        add.findViewById(R.id.btn_rcd).performClick();
        assertEquals("停止录音", text(add, R.id.btn_rcd));
        add.findViewById(R.id.btn_rcd).performClick();
        assertEquals("附件[3]", text(add, R.id.title_attach));
        NotesAttachInfo recording = db().queryNoteAttaches(".ogg").get(0);
        assertEquals(note._id, recording.noteId);
        assertEquals("1\"", recording.timeDuration);
        assertTrue(recording.fileUrl.startsWith(cacheDir));
    }

    /** On Wi-Fi, logged in. */
    private void onWifiLoggedIn() throws Exception {
        onWifi();
        login(3);
    }

    @Test
    public void turnANoteAndItsAttachmentIntoAWorkPlanThenEditIt() throws Exception {
        onWifiLoggedIn();
        NotesInfo note = note("新产品发布", "2024-01-01 08:00:00");
        File pdf = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Notes/" + note._id + "/方案.pdf");
        Files.write(pdf.toPath(), "pdf data".getBytes(StandardCharsets.UTF_8));
        NotesAttachInfo attach = new NotesAttachInfo();
        attach.noteId = note._id;
        attach.fileName = "方案.pdf";
        attach.fileUrl = pdf.getPath();
        attach.fileSize = pdf.length();
        attach.fileExtension = "pdf";
        attach.addDate = "2024-01-01 09:00:00";
        db().addNotesAttach(attach);
        NoteAdd add = open(NoteAdd.class, new Intent().putExtra("data", saved(note._id)));

        add.findViewById(R.id.iv_workplan).performClick();
        Intent planIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        NoteToWorkPlan toPlan = open(NoteToWorkPlan.class, planIntent);
        assertEquals("新产品发布", text(toPlan, R.id.et_workname));
        Spinner types = (Spinner) toPlan.findViewById(R.id.Spinner_workType);
        assertEquals(3, types.getCount());
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        toPlan.findViewById(R.id.rl_showAndHideAttach).performClick();
        ListView list = (ListView) toPlan.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_choose).performClick();
        toPlan.findViewById(R.id.btnOk).performClick();
        confirm();
        settle();

        JsonObject plan = server.find("workplans", "ID", 1);
        assertEquals("新产品发布", plan.get("TITLE").getAsString());
        assertEquals("新产品发布的内容", plan.get("CONTENT").getAsString());
        assertEquals(2, plan.get("WORKTYPE").getAsInt());
        JsonObject file = server.find("workplanAttaches", "PLANID", 1);
        assertEquals("方案.pdf", file.get("FILENAME").getAsString());
        assertEquals("pdf data", new String(Files.readAllBytes(server.files().resolve(file.get("FILEURL").getAsString().substring(1))), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(toPlan).getResultCode());
        assertEquals(1, saved(note._id).isGeneratedWorkPlan);
        assertEquals("1", saved(note._id).generatedWorkPlanId);
        assertEquals(1, db().queryAllNoteAttaches(note._id).get(0).isUploadedToWorkPlan);

        shadowOf(add).receiveResult(planIntent, Activity.RESULT_OK, shadowOf(toPlan).getResultIntent());
        assertEquals("编辑任务计划", text(add, R.id.iv_workplan));
        add.findViewById(R.id.iv_workplan).performClick();
        NoteToWorkPlan edit = open(NoteToWorkPlan.class, shadowOf(add).getNextStartedActivityForResult().intent);
        assertEquals("编辑任务计划", text(edit, R.id.txtTitle));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.Spinner_workType)).getSelectedItemPosition());
        list = (ListView) edit.findViewById(R.id.listview);
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.cb_choose).isEnabled());
        assertEquals(Arrays.asList("（1）方案.pdf（已上传）"), rows(list));
        ((EditText) edit.findViewById(R.id.et_workname)).setText("新产品发布会");
        edit.findViewById(R.id.btnOk).performClick();
        confirm();
        settle();
        assertEquals("新产品发布会", server.find("workplans", "ID", 1).get("TITLE").getAsString());
        assertEquals(1, server.table("workplans").size());
        assertEquals("新产品发布会", saved(note._id).title);
    }

    @Test
    public void workPlanNeedsASavedNoteAndANameAndForgetsAPlanDeletedOnTheServer() throws Exception {
        onWifiLoggedIn();
        NoteToWorkPlan unsaved = open(NoteToWorkPlan.class, new Intent().putExtra("noteId", 0).putExtra("title", "草稿")
                .putExtra("generatedWorkPlanId", "0"));
        unsaved.findViewById(R.id.btnOk).performClick();
        assertEquals("请先保存记事后再生成任务计划", ShadowToast.getTextOfLatestToast());

        NotesInfo note = note("周会", "2024-01-01 08:00:00");
        db().updateNotes(1, "", note._id, "9", "周会", "周会的内容", "2024-01-02 08:00:00");
        NoteAdd add = open(NoteAdd.class, new Intent().putExtra("data", saved(note._id)));
        add.findViewById(R.id.iv_workplan).performClick();
        Intent planIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        NoteToWorkPlan toPlan = open(NoteToWorkPlan.class, planIntent);
        ((EditText) toPlan.findViewById(R.id.et_workname)).setText(" ");
        toPlan.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入任务名称", ShadowToast.getTextOfLatestToast());

        ((EditText) toPlan.findViewById(R.id.et_workname)).setText("周会");
        toPlan.findViewById(R.id.btnOk).performClick();
        confirm();
        settle();
        assertEquals("该任务计划在电脑端已被删除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("workplans").size());
        assertTrue(toPlan.isFinishing());
        assertEquals(0, saved(note._id).isGeneratedWorkPlan);
        shadowOf(add).receiveResult(planIntent, Activity.RESULT_CANCELED, null);
        assertEquals("生成任务计划", text(add, R.id.iv_workplan));
        // a plan whose people aren't in the phone's address book still opens
        NoteToWorkPlan strangers = open(NoteToWorkPlan.class, new Intent().putExtra("noteId", note._id)
                .putExtra("isGeneratedWorkPlan", 1).putExtra("generatedWorkPlanId", "1").putExtra("checkPersons", "999,"));
        assertEquals("", text(strangers, R.id.tv_choosedperson));
    }
}
