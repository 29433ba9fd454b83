/*
 * Hosts the main screen shown after login: a four-page pager driven by a bottom navigation bar,
 * plus a side drawer whose entries launch other activities. onCreate wires these up in order. It
 * subscribes to a messaging topic, requests the drawer background from the API, and shows or hides
 * drawer entries by the stored user's group. It then redirects to login when no user is stored,
 * fills the drawer header and builds the pager. The bottom bar and the pager stay in step through
 * the shared userIn value and prevMenuItem: a bottom-bar tap moves the pager, and a page change
 * re-checks the matching menu item. Each time the drawer opens, the header's name and avatar are
 * read again from local storage.
 */
package com.example.duynguyen.mycpm.ui.activities

import android.app.ActivityOptions
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.example.duynguyen.mycpm.R
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListAbsentActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Absent.ListApproveActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Bookings.BookingActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.ManagerEmployeeActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.ApprovalOTActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.OverTime.OverTimeActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.Task.TaskListActivity
import com.example.duynguyen.mycpm.ui.activities.DrawerNav.UserDeviceActivity
import com.example.duynguyen.mycpm.ui.adapters.ViewPagerAdapter
import com.example.duynguyen.mycpm.ui.fragments.HomeFragment
import com.example.duynguyen.mycpm.ui.fragments.LibraryFragment
import com.example.duynguyen.mycpm.ui.fragments.ProfileFragment
import com.example.duynguyen.mycpm.ui.fragments.SupportFragment
import com.example.duynguyen.mycpm.ui.retrofit.TBWAClient
import com.example.duynguyen.mycpm.ui.retrofit.models.Background
import com.example.duynguyen.mycpm.ui.retrofit.models.DistrictList
import com.example.duynguyen.mycpm.ui.retrofit.models.ProvinceList
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.retrofit.models.WardList
import com.example.duynguyen.mycpm.ui.utils.AppDialog
import com.example.duynguyen.mycpm.ui.utils.CustomViewPager
import com.example.duynguyen.mycpm.ui.utils.MyPreference
import com.example.duynguyen.mycpm.ui.utils.PicassoTrustAll
import com.example.duynguyen.mycpm.ui.utils.Singleton
import com.google.firebase.messaging.FirebaseMessaging

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {
    /**
     * The closed, state-changed and slide callbacks exist only because DrawerListener requires
     * them; no work is done in them.
     */
    override fun onDrawerClosed(drawerView: View?) { }

    override fun onDrawerStateChanged(newState: Int) {    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {    }

    /**
     * Re-reads the stored user's name every time the drawer opens, so the header shows whatever is
     * stored at that moment. The avatar is reloaded only when isConnected reports a connection, so
     * offline the previous image stays.
     */
    override fun onDrawerOpened(drawerView: View) {
        loadCurrentUserLocal()
        if (isConnected(this)) {
            loadImgOnl()
        }
    }
    private val TAG = "_MainActivity"

    /**
     * Set by the first back press and cleared three seconds later by a posted Runnable; while it
     * is true, the next back press finishes the activity.
     */
    private var exit = false
    /**
     * These four are assigned in setupViewPager; reading any of them before onCreate reaches that
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var homeFragment: HomeFragment
    private lateinit var profileFragment: ProfileFragment
    private lateinit var libraryFragment: LibraryFragment
    private lateinit var supportFragment: SupportFragment
    /**
     * Bottom-bar item checked by the last onPageSelected call; it stays null until the first page
     * change, and until then item 0 is the one that gets unchecked.
     */
    internal var prevMenuItem: MenuItem? = null

    /**
     * Not cached: every read calls getCurrentUser again, so it returns the latest stored user, or
     * null when none is stored.
     */
    val myData: User?
        get() {
            return getCurrentUser()
        }


    // 1 = home, 2 = profile, 3 = library, 4 = support
    private var userIn : Int? = 1

    /**
     * Like district, ward and email below, this getter delegates to the base class on every read
     * instead of keeping its own copy.
     */
    val province: ArrayList<ProvinceList>
        get() = getListProvinceBase()

    val district: ArrayList<DistrictList>
        get() = getListDistrictBase()

    val ward: ArrayList<WardList>
        get() = getListWardBase()

    val email: ArrayList<String>?
        get() = getListEmailBase()

    val versionApp = "2.0.5"

    /**
     * Created in onCreate before any listener can call show(); it is used only around the logout
     * steps.
     */
    lateinit var progress: ProgressDialog

    /**
     * Maps each bottom-bar item to a pager page (home 0, profile 1, library 2, support 3) and
     * jumps there without a scroll animation. Tapping the item that userIn already records falls
     * through to return false, so BottomNavigationView does not handle it as a new selection. For
     * example, tapping profile twice returns true and then false. Unknown item ids also return
     * false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                R.id.home_nav -> {
                    if (userIn != 1) {
                        userIn = 1
                        viewPager.setCurrentItem(0, false)
                        return true
                    }
                }
                R.id.profile_nav -> {
                    if (userIn != 2) {
                        userIn = 2
                        viewPager.setCurrentItem(1, false)
                        return true
                    }
                }
                R.id.lib_nav -> {
                    if (userIn != 3) {
                        userIn = 3
                        viewPager.setCurrentItem(2, false)
                        return true
                    }
                }
                R.id.support_nav -> {
                    if (userIn != 4) {
                        userIn = 4
                        viewPager.setCurrentItem(3, false)
                        return true
                    }
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Logout unsubscribes from this same topic.
        FirebaseMessaging.getInstance().subscribeToTopic("mycpm")

        // Routes the drawer's open and close callbacks to the DrawerListener methods at the top of
        // this class.
        drawer_layout.addDrawerListener(this)


        val context: Context = this

        progress = ProgressDialog(context)
        progress.setCanceledOnTouchOutside(false)

        progress.setMessage(getString(R.string.loading))

        // The request is asynchronous, so its callback colours nav_view only after onCreate has
        // finished building the layout below.
        apiGetBackground()


        // With no stored user the group id becomes empty, and setUpView treats an empty id like
        // any group it does not list.
        val id_user_group = getCurrentUser()?.user_group_id ?: ""

        setUpView(id_user_group)

        // With no stored user, the login screen slides in from the bottom and this activity is
        // finished so that back does not return to it.
        if (getCurrentUser() == null) {
            Log.e("MainVC", "Current user is null. Go to login")
            val intent = Intent(context, LoginActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(context, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom).toBundle()
            startActivity(intent, bundle)
            finish()
        }

        // Fills the drawer header once here; onDrawerOpened refreshes it again later.
        loadCurrentUserLocal()
        loadImgOnl()
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        bottomNavigationView.enableAnimation(true)
        bottomNavigationView.enableShiftingMode(false)
        bottomNavigationView.enableItemShiftingMode(false)

        nav_view.setNavigationItemSelectedListener(this)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Unchecks the previously checked bottom item (item 0 before any page change) and
            // checks the item at the same index as the page. Pager positions and menu indices must
            // therefore stay in the same order as the fragments added in setupViewPager.
            override fun onPageSelected(position: Int) {
                if (prevMenuItem != null) {
                    prevMenuItem!!.isChecked = false
                } else {
                    bottomNavigationView!!.menu.getItem(0).isChecked = false
                }
                Log.d("page", "onPageSelected: $position")
                bottomNavigationView.getMenu().getItem(position).isChecked = true

                prevMenuItem = bottomNavigationView.getMenu().getItem(position)

            }

            override fun onPageScrollStateChanged(state: Int) {}


        })
        setupViewPager(viewPager)

        logoutTV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                AppDialog.showConfrimDialog(getString(R.string.thongbao), getString(R.string.gotologout), this@MainActivity,
                        object : AppDialog.Companion.ConfirmListener {
                            // Unsubscribes from the topic, deletes the stored user file and the
                            // backup file named after the username, then opens login and finishes
                            // this activity so back does not lead here.
                            override fun onConfirm() {
                                progress.show()
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("mycpm")
                                deleteFile("userJson.txt")
                                deleteFile("ListBackupJson_${getCurrentUser()?.username}.txt")
                                progress.dismiss()

                                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                                val bundle = ActivityOptions
                                        .makeCustomAnimation(this@MainActivity, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom).toBundle()
                                startActivity(intent, bundle)
                                finish()
                            }
                        })
            }

        })

        // Each drawer entry closes the drawer first, then starts its screen with the tooltip enter
        // and exit animations. The absent list and the approve list also receive a nested Bundle
        // under "bd" with frommain set to "1"; the other entries send no extras.
        drawer_nav_absent.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this, ListAbsentActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            val bd = Bundle()
            bd.putString("frommain","1")
            intent.putExtra("bd",bd)
            startActivity(intent, bundle)
        }
        drawer_nav_employee.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,ManagerEmployeeActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }
        drawer_nav_device.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,UserDeviceActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }
        drawer_nav_booking.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,BookingActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }
        // Carries the same nested "bd" bundle as the absent entry.
        drawer_nav_approve.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,ListApproveActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            val bd = Bundle()
            bd.putString("frommain","1")
            intent.putExtra("bd",bd)
            startActivity(intent,bundle)
        }
        drawer_nav_approve_ot.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,ApprovalOTActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }
        drawer_nav_overtime.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,OverTimeActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }
        drawer_nav_task.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            val intent = Intent(this,TaskListActivity::class.java)
            val bundle = ActivityOptions
                    .makeCustomAnimation(this, R.anim.tooltip_enter, R.anim.tooltip_exit).toBundle()
            startActivity(intent,bundle)
        }

    }


    /**
     * Adds the four fragments in the order the bottom-bar indices expect: home at 0, profile at 1,
     * library at 2 and support at 3. An offscreen limit of 3 keeps three pages on each side of the
     * current one alive, which with four pages means none are destroyed when switching.
     */
    private fun setupViewPager(viewPager: CustomViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)

        homeFragment = HomeFragment()
        profileFragment = ProfileFragment()
        libraryFragment = LibraryFragment()
        supportFragment = SupportFragment()
        adapter.addFragment(homeFragment)
        adapter.addFragment(profileFragment)
        adapter.addFragment(libraryFragment)
        adapter.addFragment(supportFragment)
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 3
        viewPager.setPagingEnabled(false)

    }


    // Shows the drawer entries allowed for the user's group
    private fun setUpView(groupid: String) {
        // Group ids are matched as strings. Absent, booking and approve stay visible for every
        // group. The four-id group sees all five entries, "25" loses employee, and every other id,
        // including the empty one from a missing user, also loses device. Only these five entries
        // are changed here; the overtime, OT-approval and task entries keep their layout
        // visibility.
        when (groupid) {
            "30", "2", "1", "21" -> {
                drawer_nav_absent.visibility = View.VISIBLE
                drawer_nav_employee.visibility = View.VISIBLE
                drawer_nav_device.visibility = View.VISIBLE
                drawer_nav_booking.visibility = View.VISIBLE
                drawer_nav_approve.visibility = View.VISIBLE
            }

            "25" -> {
                drawer_nav_absent.visibility = View.VISIBLE
                drawer_nav_employee.visibility = View.GONE
                drawer_nav_device.visibility = View.VISIBLE
                drawer_nav_booking.visibility = View.VISIBLE
                drawer_nav_approve.visibility = View.VISIBLE

            }

            else -> {
                drawer_nav_absent.visibility = View.VISIBLE
                drawer_nav_employee.visibility = View.GONE
                drawer_nav_device.visibility = View.GONE
                drawer_nav_booking.visibility = View.VISIBLE
                drawer_nav_approve.visibility = View.VISIBLE
            }

        }
    }


    private fun loadCurrentUserLocal() {
        // A null user sets the text to null, which a TextView shows as empty.
        fullname_sidemenu_tv.text = getCurrentUser()?.fullname
    }

    /**
     * An open drawer is closed first, before the double-press exit check. Example: a press at t=0
     * shows the toast and sets exit; a second press before t=3s finishes the activity, while a
     * press after 3s finds the flag cleared and shows the toast again.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else if (exit) {
            finish() // finish activity
        } else {
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT)
                    .show()
            exit = true
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    exit = false
                }
            }, 3 * 1000.toLong())

        }
    }

    /**
     * Any selection from nav_view's menu only closes the drawer and reports the item as handled;
     * the drawer's own entries navigate through the click listeners set in onCreate.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        item.getItemId()

        drawer_layout.closeDrawer(Gravity.START)

        return true
    }


    /**
     * Reads the avatar URL saved in MyPreference and loads it into imgAva, resized to 100x100 and
     * centre-cropped, showing avaholder while loading and on error. An empty stored URL skips the
     * load entirely, so imgAva keeps whatever it already shows.
     */
    private fun loadImgOnl() {
        val context: Context = this
        val urlavatarPref = MyPreference(context)
        val urlavatar = urlavatarPref.getURLAvatar()
        if (urlavatar.length != 0) {
            PicassoTrustAll
                    .getInstance(context)
                    .load(urlavatar)
                    .resize(100, 100)
                    .centerCrop()
                    .placeholder(R.drawable.avaholder)
                    .error(R.drawable.avaholder)
                    .into(imgAva)
        }

    }

    /**
     * Stores the response body in the Singleton, which is null when the server answers with an
     * error status. It then colours the drawer with the body's color field, falling back to a
     * fixed hex colour when the body or the field is null. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse. On failure the error is only logged
     * and the drawer keeps its layout background.
     */
    private fun apiGetBackground() {
        TBWAClient.apiService.background
                .enqueue(object : Callback<Background> {
                    override fun onResponse(call: Call<Background>, response: Response<Background>) {
                        Singleton.instance.background = response.body()
                        Log.e("_Base", Singleton.instance.background.toString())
                        nav_view.setBackgroundColor(Color.parseColor(response.body()?.color ?: "#18191B"))

                    }

                    override fun onFailure(call: Call<Background>, t: Throwable) {
                        Log.e("_Base", t.localizedMessage.toString())
                    }
                })

    }


}
