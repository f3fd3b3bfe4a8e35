/*
 * Hosts the app's navigation-drawer screen. Drawer selections swap fragments into the container
 * and record an index in number_fragment, which onCreateOptionsMenu uses to pick the toolbar menu,
 * while restoreActionBar writes mTitle into the toolbar's first child view. onCreate decides
 * whether to show the connection dialog from the static connectionChecked flag and a twelve-hour
 * window measured from a timestamp read through DbDate. Options-menu handlers read views of
 * fragmentMain or fragmentProfile, either to open the address detail screen or to store profile
 * fields in AppPreferences. Several paths return to the main screen by starting MainActivity
 * again, and the exit dialogs move the app to the home screen instead of finishing it.
 */
package com.syrelio.veset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbDate;
import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.fragments.FragmentAbout;
import com.syrelio.veset.fragments.FragmentConnectionDialog;
import com.syrelio.veset.fragments.FragmentMain;
import com.syrelio.veset.fragments.FragmentOrders;
import com.syrelio.veset.fragments.FragmentProfile;
import com.syrelio.veset.fragments.NavigationDrawerFragment;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AddressParser;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.City;
import com.syrelio.veset.models.Order;
import com.syrelio.veset.models.Tariff;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Static, so one value is shared by every instance for the life of the process. It is set true
     * once the dialog is shown and reset to false when the saved timestamp is older than
     * TIME_IN_MILLISECONDS.
     */
    public static boolean connectionChecked = false;
    public final static String CONNECTION_CHECKED_TAG = "connectionChecked";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 milliseconds, compared against the epoch-millisecond
     * timestamp held by dbDate.
     */
    public final static long TIME_IN_MILLISECONDS = 43200000; // 12 часов
    AppPreferences appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both helpers use the application context. dbCity is used later by the profile save, and
        // dbDate by the connection-window check below.
        dbCity = new DbCity(this.getApplicationContext());
        dbDate = new DbDate(this.getApplicationContext());
        // Index 0 stands for the main screen: onCreateOptionsMenu inflates R.menu.main for it, and
        // onBackPressed asks to exit only at 0.
        number_fragment=0;
        appPrefs = new AppPreferences(this);
        _order=new Order(this.getApplicationContext());

        // findFragmentById works only because setContentView above has already inflated the layout
        // that holds the drawer fragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title stays empty because restoreActionBar puts mTitle into the
        // toolbar's first child TextView instead.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // While showMain is true, choosing drawer position 1 restarts the activity rather than
        // replacing the container.
        showMain=true;

        // The bundle brings the flag back if the process was recreated and the static field
        // started over as false.
        if (savedInstanceState != null) {
            connectionChecked = savedInstanceState.getBoolean(CONNECTION_CHECKED_TAG);
        }

        // If the stored value is not a number, the NumberFormatException is caught and savedDate
        // stays null, so it is then treated as 0.
        Long savedDate = null;
        try {
            savedDate = Long.valueOf(dbDate.getDate());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        if (savedDate == null) {
            savedDate = 0L;
        }

        // With savedDate 0, 0 + 43,200,000 is far below the current time, so the flag is cleared.
        // With a timestamp saved 13 hours ago, timestamp + 12h is earlier than now, so the flag is
        // cleared as well.
        if (savedDate + TIME_IN_MILLISECONDS < Calendar.getInstance().getTime().getTime()) {
            connectionChecked = false;
        }

        // A dialog restored by a rotation or recreation is not shown a second time.
        if (!connectionChecked && getSupportFragmentManager().findFragmentByTag("connectionDialog") == null) {
            // The flag is set before the dialog is shown, so a later onCreate in the same process
            // skips it until the window expires again.
            connectionChecked = true;
            DialogFragment newFragment = FragmentConnectionDialog.newInstance();
            // Not cancelable, so the back key and outside touches cannot dismiss the dialog.
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "connectionDialog");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the flag so that the restore step in onCreate can read it back.
        savedInstanceState.putBoolean(CONNECTION_CHECKED_TAG, connectionChecked);
    }

    /**
     * Assigned only when drawer position 1 replaces the container. The action_example handler
     * reads this fragment's view.
     */
    Fragment fragmentMain;
    Order _order;
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (position) {
            case 1:
                number_fragment=0;
                mTitle = getString(R.string.title_section_menu1);
                if(showMain==false) {
                    showMain=true;
                     fragmentMain = new FragmentMain();
                    fragmentManager.beginTransaction().replace(R.id.container, fragmentMain).commit();
                } else {
                    // Starts a fresh MainActivity and finishes this one, so the main screen is
                    // rebuilt through onCreate with number_fragment back at 0.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case 2:
                number_fragment=1;
                mTitle = getString(R.string.title_section_menu2);
                Fragment fragmentAbout = new FragmentAbout();
                fragmentManager.beginTransaction().replace(R.id.container, fragmentAbout).commit();
                break;
            case 3:
                number_fragment=2;
                mTitle = getString(R.string.title_section_menu3);
                // Kept in a field because the action_profile handler reads this fragment's input
                // views.
                fragmentProfile = new FragmentProfile();
                fragmentManager.beginTransaction().replace(R.id.container, fragmentProfile).commit();
                break;
            case 4:
                number_fragment=3;
                mTitle = getString(R.string.title_section_menu4);
                Fragment fragmentOrders = new FragmentOrders();
                fragmentManager.beginTransaction().replace(R.id.container, fragmentOrders).commit();
                break;
            case 5:
                // The slider screen opens on top without finishing this activity, so back returns
                // here.
                Intent intent = new Intent(getApplicationContext(), SliderScreen.class);
                startActivity(intent);
                break;
            case 6:
                AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.text_exit_question));
                alertDialog.setMessage(getString(R.string.text_exit_question2));
                alertDialog.setPositiveButton(getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A HOME intent with FLAG_ACTIVITY_NEW_TASK sends the user to the
                                // launcher. This activity is not finished, only moved to the
                                // background.
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                alertDialog.setNegativeButton(getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
                break;
        }
    }

    /**
     * Read by onCreateOptionsMenu to choose the menu and by onBackPressed to choose between the
     * exit dialog and a restart.
     */
    int number_fragment;

    /**
     * Maps 1 to 4 onto the same titles as the drawer, and 5 and 6 onto the menu6 and menu7
     * strings. Any other number leaves mTitle as it was.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section_menu1);
                break;
            case 2:
                mTitle = getString(R.string.title_section_menu2);
                break;
            case 3:
                mTitle = getString(R.string.title_section_menu3);
                break;
            case 4:
                mTitle = getString(R.string.title_section_menu4);
                break;
            case 5:
                mTitle = getString(R.string.title_section_menu6);
                break;
            case 6:
                mTitle = getString(R.string.title_section_menu7);
                break;
        }
    }
    Fragment fragmentProfile;
    DbCity dbCity;
    DbDate dbDate;
    /**
     * Requires the toolbar's first child to be a TextView, because the cast would throw otherwise.
     * The action bar title is cleared again so the text is not shown twice.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        ((TextView)(toolbar.getChildAt(0))).setText(mTitle);
        actionBar.setTitle("");
    }
    Toolbar toolbar;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, this activity inflates no menu and returns the superclass
        // result, and the toolbar title is not refreshed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            switch (number_fragment) {
                case 0:
                    getMenuInflater().inflate(R.menu.main, menu);
                    break;
                case 1:
                    getMenuInflater().inflate(R.menu.other_about, menu);
                    break;
                case 2:
                    getMenuInflater().inflate(R.menu.fragment_profile_menu, menu);
                    break;
                case 3:
                    getMenuInflater().inflate(R.menu.other_history, menu);
                    break;
                case 4:
                    getMenuInflater().inflate(R.menu.other, menu);
                    break;
                case 5:
                    getMenuInflater().inflate(R.menu.other, menu);
                    break;
                case 6:
                    getMenuInflater().inflate(R.menu.other, menu);
                    break;
                case 7:
                    getMenuInflater().inflate(R.menu.other, menu);
                    break;
            }

            // The title is refreshed every time the menu is built, so a new mTitle appears only
            // after the menu is created again.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // Shares a fixed plain-text message through the system chooser, with the app name as
            // the subject.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String send_text = getString(R.string.app_name) + " - Я заказываю такси через приложение и получаю скидку до 20%. Это удобно. https://play.google.com/store/apps/details?id=com.syrelio.veset";
            sendIntent.putExtra(Intent.EXTRA_TEXT, send_text);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));
            return true;
        } else if (id == R.id.action_example) {
            // Requires the source address field to carry its city, latitude and longitude tags
            // whenever it has text, because toString on a missing tag would throw.
            View vm = fragmentMain.getView();
            EditText edt = ((EditText) vm.findViewById(R.id.source_adress));
            if (edt.getText().toString().trim().length() > 0) {
                // Only the first comma-separated part of the city tag is used, as source_city.
                String[] source = edt.getTag(R.id.tag_source).toString().split(",");
                // The address text "Main, 5" splits into street "Main" and house " 5", and the
                // house is trimmed when it is sent.
                String[] streetHouse = edt.getText().toString().trim().split(",");
                Intent intent = new Intent(this, DetailSource.class);
                intent.putExtra("source_city", source[0]);
                intent.putExtra("source_street", streetHouse[0]);
                intent.putExtra("type_source", "street");
                intent.putExtra("lat_source", edt.getTag(R.id.tag_source_lat).toString());
                intent.putExtra("lon_source", edt.getTag(R.id.tag_source_lon).toString());
                // Housing and building are taken by AddressParser from the whole untrimmed text
                // rather than from the split parts.
                intent.putExtra("source_housing", new AddressParser().getSourceHousing(edt.getText().toString()));
                intent.putExtra("source_building", new AddressParser().getSourceBuilding(edt.getText().toString()));
                intent.putExtra("source_porch", "");
                intent.putExtra("source_apart", "");
                intent.putExtra("act", "from");
                intent.putExtra("act_from", "false");
                intent.putExtra("back", "main");
                // With no comma in the text, for example "Main", there is only one part, so the
                // house is sent empty.
                if (streetHouse.length > 1) {
                    intent.putExtra("source_house", streetHouse[1].trim());
                } else {
                    intent.putExtra("source_house", "");
                }
                startActivity(intent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.title_my_address_detailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_profile) {
            View vp = fragmentProfile.getView();

            // Email and name are saved before any check, so they are stored even when the
            // validation below fails.
            appPrefs.saveText("email", ((EditText)vp.findViewById(R.id.field_email)).getText().toString().trim());

            appPrefs.saveText("fio", ((EditText)vp.findViewById(R.id.field_name)).getText().toString().trim());

            // replaceAll("\\D+","") keeps digits only, so "+7 (900) 123-45-67" counts as 11
            // digits. The phone is stored only when that count equals AaParams.COUNT_NUMBER.
            if(((EditText)vp.findViewById(R.id.field_phone)).getText().toString().trim().replaceAll("\\D+","").length()==AaParams.COUNT_NUMBER) {
                appPrefs.saveText("phone", ((EditText)vp.findViewById(R.id.field_phone)).getText().toString().trim());
            }
            // The phone is checked first and the name second, so only the first failing field gets
            // an error and a toast.
            if(((EditText)vp.findViewById(R.id.field_phone)).getText().toString().trim().replaceAll("\\D+","").length()!=AaParams.COUNT_NUMBER) {
                ((EditText) vp.findViewById(R.id.field_phone)).setError(getString(R.string.valid2));
                Toast toast = Toast.makeText(this, getString(R.string.valid2), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (((EditText)vp.findViewById(R.id.field_name)).getText().toString().trim().isEmpty()) {
                ((EditText) vp.findViewById(R.id.field_name)).setError(getString(R.string.valid4));
                Toast toast = Toast.makeText(this, getString(R.string.valid4), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else {
                // The selected spinner text is used as the city name. getCity must return at least
                // one row, or get(0) throws.
                Spinner edCity= (Spinner)vp.findViewById(R.id.areaspinner);
                appPrefs.saveText("custom_city", edCity.getSelectedItem().toString());
                List<City> cities = dbCity.getCity("name",edCity.getSelectedItem().toString());
                City city = cities.get(0);
                try {
                    // The city JSON is parsed once per key. If "lat" is missing, the exception
                    // skips the "lon" save too.
                    appPrefs.saveText("custom_city_lat", new JSONObject(city.getJson()).getString("lat"));
                    appPrefs.saveText("custom_city_lon", new JSONObject(city.getJson()).getString("lon"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The tariff is reset only when the city changes. It then takes the first tariff
                // stored for the new city, and on any failure the previous tariff preferences are
                // kept.
                if(!appPrefs.getText("city_id").equals(city.getCityId())) {
                    try {
                        DbTariff dbTariff = new DbTariff(this.getApplicationContext());
                        List<Tariff> tariffs = dbTariff.getTariff("cityid", city.getCityId());
                        Tariff tariff = tariffs.get(0);
                        appPrefs.saveText("tariff_id", tariff.getTariffid());
                        appPrefs.saveText("tab_tariff_radio", tariff.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Saved after the comparison above, so that comparison sees the previous city_id.
                appPrefs.saveText("city_id", city.getCityId());
                // Starts a new MainActivity without finishing this one, so the current instance
                // stays below it in the back stack.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }

            return true;
        } else if (id == R.id.action_menu) {
            // Also starts a new MainActivity without calling finish().
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_settings) {

            // Unlike the other branches, this one does not return true and falls through to the
            // superclass result.
            AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.text_exit_question));
            alertDialog.setMessage(getString(R.string.text_exit_question2));
            alertDialog.setPositiveButton(getString(R.string.text_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.text_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Set true in onCreate and read in onNavigationDrawerItemSelected for position 1.
     */
    boolean showMain;
    @Override
    public void onBackPressed() {
         // On the main screen, back asks to exit. On any other section it restarts MainActivity
         // and finishes this one, which puts number_fragment back to 0.
         if(number_fragment==0) {
             AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
             alertDialog.setTitle(getString(R.string.text_exit_question));
             alertDialog.setMessage(getString(R.string.text_exit_question2));
             alertDialog.setPositiveButton(getString(R.string.text_yes),
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             Intent intent = new Intent(Intent.ACTION_MAIN);
                             intent.addCategory(Intent.CATEGORY_HOME);
                             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             startActivity(intent);
                         }
                     });
             alertDialog.setNegativeButton(getString(R.string.text_no),
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,int which) {
                             dialog.cancel();
                         }
                     });
             alertDialog.show();
         } else {
             Intent intent = new Intent(this, MainActivity.class);
             startActivity(intent);
             finish();
         }
    }
}
