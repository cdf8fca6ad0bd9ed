/*
 * Robolectric tests for the PDF preview screen and the Bluetooth printer list. Each test serves a
 * two-page PDF from AppTest's local HTTP server, opens PdfPreviewActivity on it, and checks
 * paging, a failed download, printing on each printer family, the no-printer dialog, a printer
 * that is no longer paired, and the permission and Bluetooth prompts. Printer output is checked by
 * counting messages logged under the PrinterStandIn tag, and a printer is chosen the way a user
 * does it, through BluetoothActivity.
 */
package com.lorlenix.yijingjing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.lorlenix.yjj.AppTest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/** The PDF preview, printing on each printer family, the printer list, permissions. */
public class PdfPreviewActivityTest extends AppTest {

    private String pdfUrl;
    private BluetoothAdapter adapter;

    @Before
    public void servePdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // Page 0 is 200x300 points and page 1 is 300x200, so the shown width tells which page
            // is displayed.
            doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.addPage(new PDPage(new PDRectangle(300, 200)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            pdfUrl = serve("/report.pdf", out.toByteArray());
        }
        // The tests change this adapter's shadow and rely on it being the adapter the activities
        // see.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private PdfPreviewActivity open(String url, int page) throws Exception {
        Intent intent = new Intent().putExtra("PDFUrl", url).putExtra("Pages", page);
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
        // Waits until the spinner is hidden, meaning the download and rendering have finished, for
        // up to about 10 s.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static int shownWidth(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Pairs the devices and picks the last one in BluetoothActivity, as the user does. */
    private void choosePrinter(String... namesAndAddresses) {
        // LinkedHashSet keeps the order given, so the last pair is expected to be the last list
        // item; names sit at even indexes and addresses at odd ones, so an odd count throws.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        BluetoothActivity list = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ListView view = list.findViewById(R.id.deviceList);
        assertEquals(paired.size(), view.getAdapter().getCount());
        shadowOf(view).performItemClick(paired.size() - 1);
        // The activity finishing shows the tap was handled, which also saved the printInfo row.
        assertTrue(list.isFinishing());
    }

    private static long logged(String command) {
        // Matches by prefix so that anything logged after the command name does not matter.
        return ShadowLog.getLogsForTag("PrinterStandIn").stream().filter(l -> l.msg.startsWith(command)).count();
    }

    @Test
    public void previewShowsTheRequestedPageAndPagesThrough() throws Exception {
        PdfPreviewActivity activity = open(pdfUrl, 0);
        // 540 = 200 × 2.7 and 810 = 300 × 2.7, so both pages render at the same scale; previous is
        // disabled on page 0 and next on the last page.
        assertEquals(540, shownWidth(activity));
        assertFalse(activity.findViewById(R.id.prvBtn).isEnabled());
        click(activity, R.id.nextBtn);
        assertEquals(810, shownWidth(activity));
        assertFalse(activity.findViewById(R.id.nextBtn).isEnabled());
        click(activity, R.id.prvBtn);
        assertEquals(540, shownWidth(activity));
        assertEquals(810, shownWidth(open(pdfUrl, 1)));
    }

    @Test
    public void failedDownloadToastsAndDisablesPrinting() throws Exception {
        PdfPreviewActivity activity = open(url("/missing.pdf"), 0);
        // A 404 from the server must show the download-error toast and disable printing.
        assertTrue(ShadowToast.showedToast("报表文件下载出错"));
        assertFalse(activity.findViewById(R.id.PrintBtn).isEnabled());
    }

    @Test
    public void printsTheCurrentPageAndAllPagesOnEachPrinterFamily() throws Exception {
        String[] models = {"CC3_01", "AB-02", "DS_03"};
        String[] printed = {"CPCL drawGraphic 600x", "ZQ Prn_PrintBitmap 825x", "DS printBitmap 1570x"};
        String[] closed = {"CPCL disconnect", "ZQ Prn_Disconnect", "DS close"};
        // For each family, the number of print commands for the current page and the number the
        // all-pages run adds on top; for CPCL that is 6, then 6 + 21 = 27 in total.
        int[][] counts = {{6, 15 + 6}, {1, 2 + 1}, {1, 2}};
        for (int i = 0; i < 3; i++) {
            ShadowLog.clear();
            choosePrinter(models[i], "00:11:22:33:44:0" + i);
            PdfPreviewActivity activity = open(pdfUrl, 1);
            // A copy of i that the lambdas can capture, since they need an effectively final
            // variable.
            int j = i;
            click(activity, R.id.PrintBtn);
            assertEquals(models[i], counts[i][0], logged(printed[i]));
            // Two clicks in a row reach the DS busy check before the background status poll ends.
            if (i == 2) { // DS 状态在后台轮询：界面不等待，轮询结束前再打印提示忙
                click(activity, R.id.PrintBtn);
                assertEquals("打印机忙，请稍后重试！", ShadowToast.getTextOfLatestToast());
            }
            // The ZQ family (index 1) logs no disconnect after one page and one after all pages;
            // the others log one disconnect per run.
            waitFor(() -> logged(closed[j]) == (j == 1 ? 0 : 1));
            click(activity, R.id.allPrintBtn);
            assertEquals(models[i], counts[i][0] + counts[i][1], logged(printed[i]));
            waitFor(() -> logged(closed[j]) == (j == 1 ? 1 : 2));
            // The print-all button is visible again once the run ends.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.allPrintBtn).getVisibility());
        }
    }

    @Test
    public void printingWithoutAPrinterOpensThePrinterList() throws Exception {
        PdfPreviewActivity activity = open(pdfUrl, 0);
        click(activity, R.id.PrintBtn);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Drops activities started while opening, such as the permission request, so the next
        // started activity is the one the dialog's button launches.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("请先设置打印机", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // choosePrinter was not called, so no printer row exists and nothing reaches a printer.
        assertEquals(0, ShadowLog.getLogsForTag("PrinterStandIn").size());
    }

    @Test
    public void printerThatIsNoLongerPairedFailsToConnect() throws Exception {
        choosePrinter("DS_04", "00:11:22:33:44:55");
        // Unpairs after saving, so the stored address no longer matches any bonded device.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>());
        click(open(pdfUrl, 0), R.id.PrintBtn);
        assertEquals("打印机连接失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, logged("DS printBitmap"));
    }

    @Test
    public void returnFinishesCancelled() throws Exception {
        PdfPreviewActivity activity = open(pdfUrl, 0);
        click(activity, R.id.retBtn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void printerListSavesTheTappedDeviceAsPrinterOne() {
        // Two devices are listed and choosePrinter taps the second, so the only saved row must be
        // HDT334_B's.
        choosePrinter("CC4_A", "AA:BB:CC:DD:EE:01", "HDT334_B", "AA:BB:CC:DD:EE:02");
        try (Cursor row = new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication(), "YjjDb").getReadableDatabase()
                .query("printInfo", null, null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("id")));
            assertEquals("HDT334_B", row.getString(row.getColumnIndexOrThrow("oldname")));
            assertEquals("AA:BB:CC:DD:EE:02", row.getString(row.getColumnIndexOrThrow("address")));
        }
    }

    @Test
    public void openingAsksForPermissionsAndTurnsBluetoothOn() throws Exception {
        // Bluetooth starts off, and opening the preview is expected to turn it on.
        shadowOf(adapter).setEnabled(false);
        PdfPreviewActivity activity = open(pdfUrl, 0);
        // No permission has been granted in this test, so the denial toast is expected alongside
        // the request.
        assertTrue(ShadowToast.showedToast("您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。"));
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertTrue(adapter.isEnabled());
    }
}
