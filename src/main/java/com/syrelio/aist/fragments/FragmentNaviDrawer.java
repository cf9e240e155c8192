/*
 * Navigation drawer list that tracks the selected menu position, highlights it and reports each
 * selection to the host activity through NavigationDrawerCallbacks. The host must implement that
 * interface, which onAttach enforces, and must call setUp with the drawer container id and its
 * DrawerLayout to wire the toolbar toggle. onCreate restores the saved position and reports it,
 * and onCreateView builds the nine menu rows. Opening or closing the drawer refreshes the options
 * menu, which shows the global menu only while the drawer is open.
 */
package com.syrelio.aist.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.syrelio.aist.R;

import java.util.ArrayList;

import app.ui.adapter.MenuAdapter;

/***
 * фрагмент меню
 */
public class FragmentNaviDrawer extends Fragment {

    /**
     * Колбэк
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Переключатель
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * слой меню
     */
    private DrawerLayout drawerLayout;

    /**
     * The drawer container found by id in setUp; passed to isDrawerOpen and closeDrawer.
     */
    private View drawerView;

    private ListView listView;


    /**
     * Пользователь уже открывал меню
     */
    private boolean userLearnedDrawer;

    /**
     * Начальная позиция
     */
    private int currentPosition = 1;

    private boolean fromSavedInstanceState;

    /**
     * Built in onCreateView, so it is still null while onCreate runs selectItem.
     */
    MenuAdapter adapter;

    /**
     * Read in onCreateView for the fourth row's icon; set in onCreate, which runs first.
     */
    SharedPreferences preferences;

    /**
     * Взять акшен бар
     *
     * @return - акшен бар
     */
    private ActionBar getSupportActionBar() {
        // Whatever getActivity() returns must be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Показать заголовок
     */
    private void showTitleInActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Сохранить позицию
     *
     * @param outState -
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate; rename both together.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    /**
     * Открыт ли
     *
     * @return - да или нет
     */
    public boolean isDrawerOpen() {
        // False before setUp, since drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Выбор пункта
     *
     * @param position - позиция
     */
    public void selectItem(int position) {
        // Positions 5 to 10 are acted on but never become the remembered selection. The item is
        // still checked, the drawer closed and the host notified, while currentPosition and the
        // adapter highlight stay put. Example: with position 2 selected, choosing 6 reports 6, but
        // a later recreation restores 2.
        if (adapter != null && position != 5 && position != 6 && position != 7 && position != 8 && position != 9 && position != 10) {
            currentPosition = position;
            adapter.setSelected(position);
            adapter.notifyDataSetChanged();
        }

        if (listView != null) {
            listView.setItemChecked(position, true);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        // callbacks is null after onDetach, so a late call reports nothing.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Выбор пункта
     *
     * @param position - позиция
     */
    public void updateSelection(int position) {
        // Mirrors selectItem's highlight and position rule but neither closes the drawer nor calls
        // the host back.
        if (adapter != null && position != 5 && position != 6 && position != 7 && position != 8 && position != 9 && position != 10) {
            currentPosition = position;
            adapter.setSelected(position);
            adapter.notifyDataSetChanged();
        }

        if (listView != null) {
            listView.setItemChecked(position, true);
        }

    }

    /**
     * Инициализация
     *
     * @param fragmentId - id фрагмента
     * @param drawerLayout - слой меню
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run before onConfigurationChanged or onOptionsItemSelected, which use drawerToggle without a null
        // check.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toggle drives the home icon and reacts to the drawer opening and closing. Both
        // handlers return early once the fragment is no longer added, since getActivity() may then
        // be null.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!FragmentNaviDrawer.this.isAdded()) {
                    return;
                }

                // Written only once; onCreate reads the same key back from the default preferences.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FragmentNaviDrawer.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                // Hides the keyboard so it does not stay over the opened drawer.
                InputMethodManager im = (InputMethodManager) FragmentNaviDrawer.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(FragmentNaviDrawer.this.drawerLayout.getWindowToken(),
                        0);

                // Rebuilds the options menu so onCreateOptionsMenu re-checks isDrawerOpen; the
                // close handler does the same.
                FragmentNaviDrawer.this.getActivity().supportInvalidateOptionsMenu();
            }


            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!FragmentNaviDrawer.this.isAdded()) {
                    return;
                }
                FragmentNaviDrawer.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        // syncState is posted to the UI thread's queue, so it runs after the current setup
        // completes rather than inside it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // setDrawerListener replaces any listener set earlier on this DrawerLayout.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Метод жизненного цикла фрагмента
     * @param savedInstanceState -
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Колбэк при присоединении к активитити
     * @param activity - активитити
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a clearer message; the host activity must implement
            // NavigationDrawerCallbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Создание меню
     * @param savedInstanceState -
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the flag so onDrawerOpened writes the preference only on the first opening
        // ever.
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());

        if (savedInstanceState != null) {
            // On recreation the saved position replaces the default 1; getInt returns 0 if the key
            // is missing.
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedInstanceState = true;
        }

        // Runs before onCreateView, so adapter, listView and drawerLayout are all null and only
        // the host is told the position.
        selectItem(currentPosition);
    }

    /***
     * Создание меню действий
     * @param menu - меню
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and title appear only while the drawer is open; the drawer handlers
        // invalidate the menu so this runs again on each change.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showTitleInActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Создание вью
     *
     * @param inflater           -
     * @param container          -
     * @param savedInstanceState -
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_navi_drawer, container, false);
        // Tapping the row that is already selected does nothing; any other row goes through
        // selectItem.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (currentPosition != position)
                selectItem(position);
        });

        // Each row is a drawable id as text plus a title, with an optional third string. Row order
        // is the position passed to selectItem, so rows 5 to 8 are the ones selectItem never keeps
        // as selected.
        ArrayList<String[]> list = new ArrayList<>();
        list.add(new String[]{
                String.valueOf(R.drawable.ic_local_taxi_black_24dp),
                getString(R.string.title_section_menu1)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_account_orders_black_24dp),
                getString(R.string.title_section_menu4)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_account_circle_black_24dp),
                getString(R.string.title_section_menu3)
        });
        list.add(new String[]{
                String.valueOf(preferences.getBoolean("isFirstRun6", true) ? R.drawable.ic_near_me_black_new_24dp : R.drawable.ic_near_me_black_24dp),
                getString(R.string.title_section_menu12)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_share_black_24dp),
                getString(R.string.share_menu)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_headset_mic_black_24dp),
                getString(R.string.title_section_menu7),
                "android:fontFamily=\"sans-serif-light\""
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_headset_mic_black_24dp),
                getString(R.string.title_section_menu9)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_headset_mic_black_24dp),
                getString(R.string.title_section_menu10)
        });
        list.add(new String[]{
                String.valueOf(R.drawable.ic_arrow_back_black_24dp),
                getString(R.string.title_section_menu11)
        });

        adapter = new MenuAdapter(getActivity().getApplicationContext(), list);
        listView.setAdapter(adapter);
        // Checks the restored or default position, since onCreate's selectItem ran before the list
        // existed.
        listView.setItemChecked(currentPosition, true);
        return listView;
    }

    /**
     * Отсоединение колбэка
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops calling into the detached activity.
        callbacks = null;
    }

    /**
     * При изменении конфигурации
     *
     * @param newConfig -
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Указание действие на меню действий
     *
     * @param item -
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // The toggle consumes the home button press to open or close the drawer; other items
            // fall through to default handling.
            return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }


    /**
     * Implemented by the host activity; it receives every position chosen through selectItem,
     * including 5 to 10.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Обработка выбора находится в действии
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
