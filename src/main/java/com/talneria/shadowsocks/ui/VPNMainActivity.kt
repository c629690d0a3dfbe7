/*
 * Runs the main VPN screen: tapping the circle view starts or stops the proxy VPN, the server row
 * opens a country picker, and AppLovin banner and interstitial ads load alongside. A connection
 * goes through startVPN, then the system VPN consent result in onActivityResult, then
 * startVPNService, which passes the stored proxy URL to LocalVpnService through its static fields.
 * Progress comes back through onStatusChanged and onLogReceived. The proxy URL and the country
 * shown are kept in PreferenceUtil, so the picker result, a QR scan result and a fresh launch all
 * read the same stored values. The activity registers itself as a VPN status listener in onCreate
 * and removes itself in onDestroy.
 */
package com.talneria.shadowsocks.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.bumptech.glide.Glide
import com.github.angads25.toggle.widget.LabeledSwitch
import com.github.telsazo.PreferenceUtils
import com.github.telsazo.RatingDialog
import com.github.telsazo.Utils
import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.Duration
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.google.zxing.integration.android.IntentIntegrator
import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.core.AppProxyManager
import com.talneria.shadowsocks.core.LocalVpnService
import com.talneria.shadowsocks.ui.adapter.CountryListAdapter
import com.talneria.shadowsocks.ui.widget.CircleAnimationView
import com.talneria.shadowsocks.utils.AnalyticsUtil
import com.talneria.shadowsocks.utils.DensityUtils
import com.talneria.shadowsocks.utils.DeviceUtil
import com.talneria.shadowsocks.utils.PreferenceUtil
import com.timqi.sectorprogressview.ColorfulRingProgressView

import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow

/**
 * The activity receives callbacks from three sources: VPN status, the interstitial ad and the
 * banner ad. Both ads use this activity as their listener, so each shared MaxAdListener method
 * below can be called for either ad.
 */
class VPNMainActivity : Activity(), LocalVpnService.onStatusChangedListener, MaxAdListener, MaxAdViewAdListener {
    private var adView: MaxAdView? = null
    private var mRecyclerView: RecyclerView? = null
    private var mConnectVPNBtn: LabeledSwitch? = null
    private var mProgressBtn: ColorfulRingProgressView? = null
    private var mExecutorService: ExecutorService? = null
    private lateinit var mCountryImage: ImageView
    private lateinit var mCountryName: TextView
    private lateinit var mConnectStatusTv: TextView
    private var mAdapter: CountryListAdapter? = null
    private lateinit var mConnectActionTv: TextView
    private var mCalendar: Calendar? = null
    private lateinit var mCircleAnimationView: CircleAnimationView
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Counts consecutive ad load failures and is reset by any successful load; onAdLoadFailed uses
     * it to set the retry delay.
     */
    private var retryAttempt: Double = 0.0
    private var retryAttempt2: Double = 0.0
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Stays true until the first onAdLoaded call, so only that first load tries to show the
     * interstitial straight away.
     */
    private var mShowAdAfterLoaded = true
    private var retryLoadAd: AtomicBoolean = AtomicBoolean(false)
    /**
     * Runs on the thread that builds the activity. It carries the delayed interstitial reloads and
     * message 1, which redraws the connected state unless retryLoadAd is set. onDestroy clears
     * everything still pending here.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (msg.what == 1) {
                if (retryLoadAd.get()) {
                    return
                }
                updateVPNConnectedState()
            }
        }
    }

    private var mRunningButton: Button? = null
    /**
     * Ads are created only inside the SDK init callback. The banner lookup there depends on
     * setContentView having already run in onCreate.
     */
    private fun initAppLovin() {
        // Initialize the AppLovin SDK
        AppLovinSdk.getInstance(this).mediationProvider = "max"
        AppLovinSdk.initializeSdk(this) { configuration ->
            // AppLovin SDK is initialized, start loading ads
            createInterstitialAd()
            createBannerAd()
            MaxAdManager.instance.loadRewardedAd(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.vpn_main)
        AnalyticsUtil.sendEvent("ui", "VPNMain")
        initAppLovin()
        MainApplication.default?.remote?.fetchAndActivate()
        showAppUpdateDialog()
        mCalendar = Calendar.getInstance()
        mExecutorService = Executors.newCachedThreadPool()
        mCountryImage = findViewById(R.id.country_img)
        mCountryName = findViewById(R.id.country_tv)
        mConnectStatusTv = findViewById(R.id.connect_status_tv)
        mConnectActionTv = findViewById(R.id.connect_action_tv)
        findViewById<View>(R.id.more_dot).setOnClickListener {
            showPopWindow(it)
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.talneria.shadowsocks.connect")

        // A rewarded ad is requested on every tap, before the running check. While the VPN runs,
        // the country list stays closed, so the server cannot change during a session.
        findViewById<View>(R.id.vpn_server).setOnClickListener({
            MaxAdManager.instance.showRewardedAd()
            if (LocalVpnService.IsRunning) {
                Toast.makeText(this, R.string.open_country_list_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivityForResult(Intent(this, CountryListActivity::class.java), START_SELECT_SERVER);
        })
        mCircleAnimationView = findViewById(R.id.widget)
        mCircleAnimationView.setOnClickListener {
            // The waiting state shows at once. With a saved URL the tap connects. Without one, the
            // picker opens and its result connects later in onActivityResult. When the VPN is
            // running, clearing the static IsRunning flag is how this tap stops it, and the UI is
            // reset immediately without waiting for a status callback.
            mCircleAnimationView.setState(CircleAnimationView.STATE_WAITING)
            if (!LocalVpnService.IsRunning) {
                if (!TextUtils.isEmpty(PreferenceUtil.getProxyURL())) {
                    startVPN()
                } else {
                    startActivityForResult(Intent(this, CountryListActivity::class.java), START_SELECT_SERVER);
                }
            } else {
                LocalVpnService.IsRunning = false
                disconnectVPN()
            }
        }

        AppProxyManager(this)
        LocalVpnService.addOnStatusChangedListener(this)
        // This lets a screen opened while the service is already running show the connected state
        // straight away, instead of waiting for the next status change.
        if (LocalVpnService.IsRunning) {
            onStatusChanged(getString(R.string.vpn_connected_status), true)
        }
        updateCountryInfo()
        // The timestamp is stored before showing, so the next launch's canShowRattingDialog check
        // sees this showing.
        if (RatingDialog.instance.canShowRattingDialog(this)) {
            PreferenceUtils.setLastRattingTimestamp(this)
            RatingDialog.instance.show(this)
        }
    }

    private fun showAppUpdateDialog() {
        // Checks the Play listing and shows a dialog that cannot be cancelled only when an update
        // exists, because showAppUpdated(false) skips the up-to-date case. The update button logs
        // an analytics event before calling Utils.goToGpByPackageName.
        AppUpdater(this)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .setTitleOnUpdateAvailable("Update available")
                .setContentOnUpdateAvailable("Check out the latest version available of TalneRia,Downloading the latest update you will get the latest features and improvements ")
                .setTitleOnUpdateNotAvailable("Update not available")
                .setContentOnUpdateNotAvailable("No update available. Check for updates again later!")
                .setButtonUpdate("Update now")
                .setDuration(Duration.INDEFINITE)
                .setDisplay(Display.DIALOG)
                .setButtonUpdateClickListener(object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        AnalyticsUtil.sendEvent("main", "click_update_button")
                        Utils.goToGpByPackageName(this@VPNMainActivity)
                    }
                })
                .showAppUpdated(false)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .start()
    }

    private fun showAd() {
        // Does nothing if the interstitial is missing or still loading, and nothing is queued to
        // show later.
        interstitialAd?.takeIf { it.isReady }?.showAd()
    }

    fun showPopWindow(view: View) {
        val inflate = LayoutInflater.from(this).inflate(R.layout.pop_window, null)
        val popWindow = PopupWindow(inflate, DensityUtils.dp2px(150f), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popWindow.isOutsideTouchable = true
        popWindow.isTouchable = true
        // Returning false lets every touch reach the popup normally. Because the popup is
        // focusable, a touch outside it dismisses it.
        popWindow.setTouchInterceptor { _, _ -> false }
        inflate.findViewById<View>(R.id.share_action).setOnClickListener {
            DeviceUtil.sendMyApp()
            popWindow.dismiss()
        }
        inflate.findViewById<View>(R.id.rate_us).setOnClickListener {
            RatingDialog.instance.forceShow(this@VPNMainActivity)
            popWindow.dismiss()
        }
        val pos = calculatePopWindowPos(view, inflate)
        // The x offset moves the 150dp popup left by its own width, then right by half the
        // anchor's width, so its right edge lines up with the anchor's centre. Example: 150dp is
        // 450px at 3x density, and a 48px anchor gives -450 + 24 = -426.
        popWindow.showAsDropDown(view, -DensityUtils.dp2px(150F) + view.width / 2, pos[1])
    }

    /**
     * 计算出来的位置，y方向就在anchorView的上面和下面对齐显示
     * 如果anchorView的位置有变化，就可以适当自己额外加入偏移来修正
     * @param anchorView  呼出window的view
     * @param contentView window的内容布局
     * @return window显示的左上角的xOff, yOff坐标
     */
    private fun calculatePopWindowPos(anchorView: View, contentView: View): IntArray {
        val windowPos = IntArray(2)
        val anchorLoc = IntArray(2)
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc)
        val anchorHeight = anchorView.height
        // 获取屏幕的高宽
        val screenHeight = DeviceUtil.getScreenHeight()
        val screenWidth = DeviceUtil.getScreenWidth()
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // 计算contentView的高宽
        val windowHeight = contentView.measuredHeight
        val windowWidth = contentView.measuredWidth
        // 判断需要向上弹出还是向下弹出显示
        val isNeedShowUp = anchorLoc[1] + windowHeight > screenHeight
        if (isNeedShowUp) {
            windowPos[1] = anchorView.y.toInt() - windowHeight - anchorHeight
        } else {
            windowPos[1] = -DensityUtils.dp2px(10F)
        }

        windowPos[0] = anchorView.x.toInt() - windowWidth - windowWidth
        return windowPos
    }

    fun setConnectionTest(input: CharSequence?, responseCode: Int) {
        // Only HTTP 200 or 204 counts as a working connection. Any other code resets the screen to
        // the idle "connect" state.
        if (responseCode == 200 || responseCode == 204) {
            mCircleAnimationView.setState(CircleAnimationView.STATE_FINISHED)
            mConnectStatusTv.visibility = View.INVISIBLE
            mConnectActionTv.visibility = View.VISIBLE
            mConnectActionTv.setText(R.string.vpn_tap_disconnect)
        } else {
            mCircleAnimationView.setState(CircleAnimationView.STATE_NORMAL)
            mConnectStatusTv.visibility = View.VISIBLE
            mConnectStatusTv.setText(R.string.vpn_connect_status)
            mConnectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_24))
            mConnectActionTv.visibility = View.GONE
        }
    }

    private fun updateCountryInfo() {
        // An empty stored icon or name leaves whatever the layout already shows.
        if (!TextUtils.isEmpty(PreferenceUtil.getProxyCountryIcon())) {
            Glide.with(this@VPNMainActivity).load(PreferenceUtil.getProxyCountryIcon()).into(mCountryImage);
        }
        if (!TextUtils.isEmpty(PreferenceUtil.getProxyCountryName())) {
            mCountryName.text = PreferenceUtil.getProxyCountryName()
        }
    }

    private fun startVPN() {
        // If the VPN is already running, this only clears the flag, so calling it a second time
        // acts as a stop.
        if (LocalVpnService.IsRunning) {
            LocalVpnService.IsRunning = false
            return
        }

        if (TextUtils.isEmpty(PreferenceUtil.getProxyURL())) {
            Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_SHORT).show()
            return
        }
        mCircleAnimationView.setState(CircleAnimationView.STATE_WAITING)
        mConnectStatusTv.visibility = View.VISIBLE
        mConnectStatusTv.setText(R.string.vpn_connecting_status)
        mConnectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_20))
        mConnectActionTv.visibility = View.VISIBLE
        mConnectActionTv.setText(R.string.vpn_tap_cancel)

        // A null intent means consent is already granted, so the service starts now. Otherwise the
        // system consent screen opens, and its answer comes back under
        // START_VPN_SERVICE_REQUEST_CODE.
        val intent = LocalVpnService.prepare(this)
        if (intent == null) {
            startVPNService()
        } else {
            startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE)
        }
    }

    private fun startVPNService() {
        val url = readProxyUrl()

        if (!isValidUrl(url)) {
            Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_SHORT).show()
            return
        }

        onLogReceived(1, "starting...")
        // The URL is passed through a static field rather than the intent, so it has to be set
        // before the service starts.
        LocalVpnService.ProxyUrl = url
        this.startService(Intent(this, LocalVpnService::class.java))
    }

    internal fun readProxyUrl(): String {
        // Turns a missing stored URL into an empty string, which isValidUrl then rejects.
        var url = PreferenceUtil.getProxyURL()
        if (url == null) {
            url = ""
        }
        return url
    }

    internal fun setProxyUrl(url: String) {
        PreferenceUtil.setProxyURL(url)
    }

    internal fun isValidUrl(url: String?): Boolean {
        try {
            if (url == null || url.isEmpty()) {
                return false
            }
            if (url.startsWith("ss://")) {
                return true
            }
            val uri = Uri.parse(url)
            return ("http" == uri.scheme || "https" == uri.scheme) && uri.host != null
        } catch (e: Exception) {
            return false
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The picker result is used only when it carries the connect action. The new URL and
        // country are saved first, so updateCountryInfo and startVPN read the new server.
        if (requestCode == START_SELECT_SERVER && resultCode == RESULT_OK) {
            intent?.let {
                if ("com.talneria.shadowsocks.connect" == intent.action) {
                    val url = intent.getStringExtra("url")
                    setProxyUrl(url)
                    updateCountryInfo()
                    startVPN()
                }
            }

            return
        }

        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVPNService()
            } else {
                // A refused consent is only logged, and the screen stays in its connecting state
                // until something else resets it.
                onLogReceived(1, "canceled.")
            }
            return
        }

        // Any other request code goes to the QR scanner parser. A valid scanned URL is only saved;
        // connecting still needs a tap.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (scanResult != null) {
            val url = scanResult.contents
            if (isValidUrl(url)) {
                setProxyUrl(url)
            } else {
                Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onStatusChanged(status: String, isRunning: Boolean?) {
        Log.e("ad", "onStatusChanged:$status")
        // A null isRunning throws here. Among running statuses, only the exact connected string
        // updates the UI and shows the interstitial.
        if (isRunning!!) {
            if (resources.getString(R.string.vpn_connected_status) == status) {
                updateVPNConnectedState()
                showAd()
            }
            return
        }
        // Sent every time the status reports not running, followed by a reset of the UI to idle.
        AnalyticsUtil.sendEvent("vpn_action", "connect_failed")
        disconnectVPN()
    }

    private fun disconnectVPN() {
        // Used both for a user disconnect and for a failed or stopped service, so it only resets
        // the screen and never touches the service.
        mCircleAnimationView.setState(CircleAnimationView.STATE_NORMAL)
        mConnectStatusTv.visibility = View.VISIBLE
        mConnectStatusTv.setText(R.string.vpn_connect_status)
        mConnectStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_24))
        mConnectActionTv.visibility = View.GONE
    }

    private fun updateVPNConnectedState() {
        mCircleAnimationView.setState(CircleAnimationView.STATE_FINISHED)
        mConnectStatusTv.visibility = View.INVISIBLE
        mConnectActionTv.visibility = View.VISIBLE
        mConnectActionTv.setText(R.string.vpn_tap_disconnect)

        AnalyticsUtil.sendEvent("vpn_action", "connect_ok")
    }

    override fun onLogReceived(state: Int, logString: String) {
        // State 3 marks a failed connection and resets the switch and progress ring, where the
        // screen has them, before logging.
        if (state == 3) {
            Log.e("light", "vpn connect failed");
            mConnectVPNBtn?.isOn = false
            mProgressBtn?.stopAnimateIndeterminate()
        }
        // Needs onCreate to have created mCalendar. Example output: "[09:05:03] starting...".
        mCalendar!!.timeInMillis = System.currentTimeMillis()
        val string = String.format("[%1\$02d:%2\$02d:%3\$02d] %4\$s\n",
                mCalendar?.get(Calendar.HOUR_OF_DAY),
                mCalendar?.get(Calendar.MINUTE),
                mCalendar?.get(Calendar.SECOND),
                logString)
        println(string)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("light", "onDestroy")
        // Removing the listener keeps the static listener list in LocalVpnService from holding
        // this destroyed activity.
        LocalVpnService.removeOnStatusChangedListener(this)
        // Drops pending ad retries and queued messages, so none of them run against destroyed
        // views or ads.
        handler.removeCallbacksAndMessages(null)
        interstitialAd?.destroy()
        adView?.destroy()
    }

    private fun createInterstitialAd() {
        // This activity is the listener, so load, hide and failure events reach the shared
        // callbacks below.
        interstitialAd = MaxInterstitialAd("3ac39a8f21ffa16e", this)
        interstitialAd!!.setListener(this)

        // Load the first ad
        interstitialAd!!.loadAd()
    }

    private fun createBannerAd() {
        adView = findViewById(R.id.max_ad_view)
        adView!!.setListener(this)

        // Load the ad
        adView!!.loadAd()
    }

    override fun onAdExpanded(ad: MaxAd?) {}

    override fun onAdCollapsed(ad: MaxAd?) {}

    /**
     * A banner load can also arrive here. Whichever load comes first clears mShowAdAfterLoaded,
     * and the show only happens if the interstitial is ready at that moment.
     */
    override fun onAdLoaded(ad: MaxAd?) {
        // Reset retry attempt
        retryAttempt = 0.0
        if (mShowAdAfterLoaded) {
            mShowAdAfterLoaded = false
            interstitialAd.takeIf { it?.isReady == true }?.showAd()
        }
    }

    override fun onAdDisplayed(ad: MaxAd?) {}

    override fun onAdClicked(ad: MaxAd?) {}

    /**
     * Preloads the next interstitial so showAd has a ready ad at the next connection.
     */
    override fun onAdHidden(ad: MaxAd?) {
        // Interstitial ad is hidden. Pre-load the next ad
        interstitialAd?.loadAd()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        // The delay is 2 to the power of the failure count, capped at 64 seconds: 1 failure waits
        // 2s, 3 wait 8s, and 6 or more wait 64s. Banner failures raise the count too and also
        // schedule an interstitial reload.
        retryAttempt++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(Math.min(6.0, retryAttempt)).toLong())

        handler.postDelayed({ interstitialAd?.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // Interstitial ad failed to display. Load the next ad
        interstitialAd?.loadAd()
    }


    companion object {
        private val TAG = VPNMainActivity::class.simpleName
        /**
         * The two request codes separate the VPN consent result from the picker result in
         * onActivityResult; any other code is passed to the QR scanner parser.
         */
        private const val START_VPN_SERVICE_REQUEST_CODE = 2019
        private const val START_SELECT_SERVER = 2020
    }

    private val CONFIG_URL_KEY = "CONFIG_URL_KEY"
}
