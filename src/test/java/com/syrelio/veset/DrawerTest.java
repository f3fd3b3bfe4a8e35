/*
 * Drives the navigation drawer of MainActivity through its flows. It checks each section's
 * fragment, toolbar title and menu, the exit question from the drawer, the menu and Back, Back
 * from a section, the share chooser, the about page for each city and the slides screen. Every
 * test sets the activity field first, because all the helpers read it. Opening and closing the
 * drawer only finish as computeScroll advances the slide, so the helpers step it inside their
 * waits.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.fragments.FragmentAbout;
import com.syrelio.veset.fragments.FragmentOrders;
import com.syrelio.veset.fragments.FragmentProfile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The drawer with its sections, menus, share, exit and back; the about page; the slides. */
public class DrawerTest extends AppTest {
    private MainActivity activity;

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // computeScroll is called on each poll so that the drawer's slide moves forward until it
        // reports open.
        Ui.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        return drawer;
    }

    /** Opens the drawer, taps the row and lets the drawer close, as a user does. */
    private void choose(int row) {
        DrawerLayout drawer = openDrawer();
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(row);
        Ui.waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); });
        Ui.waitFor(() -> true);
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /**
     * Each title is followed by ';', so an empty menu gives "".
     */
    private String menu() {
        Menu menu = toolbar().getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        return titles.toString();
    }

    private void tapMenu(int id) {
        // Runs the item's action the way a tap on it would.
        toolbar().getMenu().performIdentifierAction(id, 0);
        Ui.waitFor(() -> true);
    }

    /**
     * Each call takes the next started intent, so successive calls see successive starts, and null
     * comes back when nothing was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Ui.waitFor(() -> true);
    }

    private static AlertDialog exitQuestion() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Ui.dump(dialog.getWindow().getDecorView()).contains("text: Вы действительно хотите выйти из приложения?\n"));
        return (AlertDialog) dialog;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() {
        activity = startApp(0);
        // The main screen shows three menu items, and opening the drawer clears them.
        assertEquals("Подробнее;Поделиться;Выход;", menu());
        openDrawer();
        assertEquals("", menu());
        // Row 0 is a header, and the row indexes passed to choose below follow this order, from 1
        // for the main screen to 6 for exit.
        assertEquals("row 0\ntext: Весёлое такси\nrow 1\ntext: Главная\nrow 2\ntext: О компании\nrow 3\ntext: Профиль\n"
                + "row 4\ntext: История заказов\nrow 5\ntext: Слайды\nrow 6\ntext: Выход\n",
                Ui.dump(activity.findViewById(R.id.navigation_drawer)));
        // Each entry gives the drawer row, the fragment it shows, the toolbar title and the menu
        // titles.
        Object[][] sections = {
                {2, FragmentAbout.class, "О компании", "На главную;Поделиться;Выход;"},
                {3, FragmentProfile.class, "Профиль", "Сохранить;Поделиться;Выход;"},
                {4, FragmentOrders.class, "История заказов", "На главную;Поделиться;Выход;"}};
        for (Object[] section : sections) {
            choose((Integer) section[0]);
            assertSame(section[1], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(section[2], ((TextView) toolbar().getChildAt(0)).getText().toString());
            assertEquals(section[3], menu());
            ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
            TextView row = (TextView) list.getAdapter().getView((Integer) section[0], null, list).findViewById(R.id.menu_item);
            // The row of the current section is drawn in bold.
            assertSame(Typeface.DEFAULT_BOLD, row.getTypeface());
        }
        // The first menu item of a section leads back to the main screen, as drawer row 1 does.
        tapMenu(R.id.action_menu);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        choose(1);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void exitAsksFirstFromTheDrawerTheMenuAndBackOnTheMainScreen() {
        activity = startApp(0);
        choose(6);
        tap(exitQuestion(), DialogInterface.BUTTON_POSITIVE);
        // Agreeing to exit starts an intent in the home category.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        tapMenu(R.id.action_settings);
        tap(exitQuestion(), DialogInterface.BUTTON_NEGATIVE);
        // Declining only closes the question.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        exitQuestion();
        // Back on the main screen asks the same question but starts nothing until it is answered.
        assertNull(started());
    }

    @Test
    public void backOnASectionReturnsToTheMainScreen() {
        activity = startApp(0);
        choose(4);
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // Back from a section returns to the main screen without asking.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsTheAppLinkThroughAChooser() {
        activity = startApp(0);
        tapMenu(R.id.share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться через", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Весёлое такси", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Весёлое такси - Я заказываю такси"));
        // The share text ends with the app's store page address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.syrelio.veset"));
    }

    @Test
    public void aboutShowsThePageOfTheSecondCityUntilItLoads() {
        activity = startApp(1);
        choose(2);
        WebView page = (WebView) activity.findViewById(R.id.page_about);
        // The second city gets its own about page, whose address differs from the first city's
        // only by a suffix.
        assertEquals("http://www.taxi-company.example/include/about_for_apps_k.php", shadowOf(page).getLastLoadedUrl());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Ui.dump(progress.getWindow().getDecorView()).contains("Загрузка…"));
        // Calling onPageFinished by hand plays the end of loading, which must close the progress
        // dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void aboutShowsTheMainPageForTheFirstCity() {
        activity = startApp(0);
        choose(2);
        WebView page = (WebView) activity.findViewById(R.id.page_about);
        assertEquals("http://www.taxi-company.example/include/about_for_apps.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void slidesFromTheDrawerShowEachSlideAndBackReturnsToTheMainScreen() {
        activity = startApp(0);
        choose(5);
        SliderScreen slides = next(activity, SliderScreen.class);
        Toolbar toolbar = (Toolbar) slides.findViewById(R.id.toolbar);
        assertEquals("Слайды", ((TextView) toolbar.getChildAt(0)).getText().toString());
        ViewPager pager = (ViewPager) slides.findViewById(R.id.slider_pager);
        // The pager holds three slides; jumping to the last one without animation checks that its
        // own text is shown.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Ui.dump(pager).contains("text: Заказывайте такси в пару касаний\n"));
        pager.setCurrentItem(2, false);
        Ui.waitFor(() -> true);
        assertTrue(Ui.dump(pager).contains("text: Сохраняйте любимые адреса\n"));

        // Up on the slides screen opens the main screen and finishes the slides.
        shadowOf(slides).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
        assertTrue(slides.isFinishing());
    }
}
