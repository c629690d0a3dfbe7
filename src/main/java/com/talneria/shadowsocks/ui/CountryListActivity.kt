package com.talneria.shadowsocks.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.ui.adapter.CountryListAdapter
import com.talneria.shadowsocks.ui.adapter.SimpleDividerItemDecoration
import com.talneria.shadowsocks.utils.AnalyticsUtil
import com.talneria.shadowsocks.utils.DesEcbUtil
import com.talneria.shadowsocks.utils.IPNetUtils
import com.talneria.shadowsocks.utils.NetWorkUtil
import com.talneria.shadowsocks.utils.PreferenceUtil

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Future

class CountryListActivity : Activity() {

    private var mEmptyView: View? = null
    private var mProgressDialog: ProgressDialog? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: CountryListAdapter? = null
    private var mRootNode: RelativeLayout? = null
    private var mReloadData = false
    /**
     * loadVPNServerList assigns a fresh list on every call, so each reload replaces the entries
     * instead of appending to them; parseJsonObject fills it and showData reads it.
     */
    private lateinit var mVPNList: MutableList<ProxyItem>
    private var mCloseImg: ImageView? = null

    private var adView: com.applovin.mediation.ads.MaxAdView? = null

    // 是否已连接
    private var mConnectedState: Boolean = false
    /**
     * Time of the last accepted load. refreshProxyList throttles refreshes that come within 5000
     * ms of it, and initData also sets it, so the first load opens the same window.
     */
    private var lastManualRefreshServerTimestamp: Long = 0
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mCloseBannerView: View? = null

    companion object {
        private val TAG = CountryListActivity::class.simpleName

        // intent extra 的 key
        val KEY_CONNECTED = "key_connected"
    }

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so posted work runs on the main looper. Worker threads route their UI updates
     * through it. Message 0 redraws the current adapter, and other codes do nothing.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    if (null != mAdapter) {
                        mAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * proxy 排序，比較連線速度
     */
    val proxyItemComparator = Comparator<ProxyItem> { o1: ProxyItem, o2: ProxyItem ->
        // 超时的排在最后
        if (o1.ping == -1) {
            // Two timed-out items compare equal; otherwise a timed-out o1 sorts after o2.
            return@Comparator if (o2.ping == -1) 0 else 1000
        }
        if (o2.ping == -1) {
            return@Comparator -1000
        }
        // Otherwise latency ascends. The -2 marker used while a VPN is connected is not
        // special-cased, so it sorts ahead of every real ping. Example: pings 120, -1, -2, 40 sort
        // to -2, 40, 120, -1.
        o1.ping - o2.ping
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_country_list)
        AnalyticsUtil.sendEvent("ui", TAG)
        initView()
        createBannerAd()
    }

    private fun createBannerAd() {
        adView = findViewById(R.id.max_ad_view)
        // Every callback is empty, so ad events have no effect on the list.
        adView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdCollapsed(ad: MaxAd) {

            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError) {
            }

            override fun onAdLoaded(ad: MaxAd) {

            }

            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
            }

            override fun onAdClicked(ad: MaxAd) {
            }

            override fun onAdExpanded(ad: MaxAd) {
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            }
        })
        adView!!.loadAd()
    }

    private fun showProgressDialog() {
        // A refresh already in progress is left alone, so repeated calls from refreshProxyList,
        // initData and showData during one load just return.
        if (mSwipeRefreshLayout!!.isRefreshing) {
            return
        }
        mSwipeRefreshLayout!!.isRefreshing = true
        mEmptyView!!.visibility = View.GONE
    }

    private fun hideProgressDialog() {
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    private fun initView() {
        mEmptyView = findViewById(R.id.empty_view)
        mEmptyView!!.setOnClickListener {
            refreshProxyList()
        }

        mCloseImg = findViewById(R.id.close_img)
        mCloseImg!!.setOnClickListener {
            finish()
        }

        mRecyclerView = findViewById(R.id.mRecyclerView)
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.addItemDecoration(SimpleDividerItemDecoration(this))

        mRootNode = findViewById(R.id.root)

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mSwipeRefreshLayout!!.setOnRefreshListener {
            refreshProxyList()
        }

        mConnectedState = intent.getBooleanExtra(KEY_CONNECTED, false)
        // Without a network, the empty view appears with a toast. Tapping the empty view retries
        // through refreshProxyList.
        if (NetWorkUtil.isNetworkAvailable()) {
            loadProxyList()
        } else {
            showEmptyView()
            Toast.makeText(
                this,
                R.string.global_net_error_tips,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 下拉刷新屬性
     */
    private fun refreshProxyList() {
        if (NetWorkUtil.isNetworkAvailable()) {
            showProgressDialog()
            // A refresh within 5 s of the last accepted load only shows the spinner for 2 s and
            // reloads nothing. Example: last load at t=0 and a pull at t=3000 ms hides the spinner
            // at t=5000 ms with the list unchanged.
            if (System.currentTimeMillis() - lastManualRefreshServerTimestamp < 5000) {
                mHandler.postDelayed({
                    hideProgressDialog()
                }, 2000)
            } else {
                lastManualRefreshServerTimestamp = System.currentTimeMillis()
                // While a VPN is up, the list is not reloaded and the spinner just stops. The
                // timestamp is already updated, so the next 5 s are throttled as well.
                if (!IPNetUtils.isVPNConnected()) {
                    loadProxyList()
                } else {
                    hideProgressDialog()
                }
            }
        } else {
            // An offline refresh switches to the empty view, which also stops the spinner.
            showEmptyView()
        }
    }

    private fun loadProxyList() {
        showProgressDialog()
        initData()
    }

    private fun loadVPNServerList() {
        mVPNList = ArrayList()
        // A null application, a null remote source or an empty string all fall through to the
        // built-in list. A non-empty value that is not valid JSON makes JSONObject throw
        // JSONException.
        val json = MainApplication.default?.remote?.getString("vpn_server")
        if (!TextUtils.isEmpty(json)) {
            parseJsonObject(JSONObject(json))
        }else{
            // Built-in fallback in the shape the parser expects: code 0 and a data array whose
            // entries carry a lo key and an encrypted server string.
            parseJsonObject(JSONObject("{\n" +
                    "  \"code\": 0,\n" +
                    "  \"data\": [\n" +
                    "    {\n" +
                    "      \"lo\": \"us01\",\n" +
                    "      \"server\": \"MZsqihUFN6jqgL1o/I/DrDKzME+BwVwyfOpIVKYtD69GM9NJ/lHdoPrrf9WrlkyspOQLeNYjb3CLLdg7YBrFnjf+7G4TS7IObee61ruG/Dl29Tt4x4NLr2JThoS6foSCLhXmNjFUijgDc+X+q0VSeZYEHcuD5KnWMoeb+62j1lBTQzcgeeaBi5dPpedkQgUgIB6R17MUCXmesbagkcn5oDOniYoNXBDrby7Gxnr2kdfewJyYUtKUYx5k/StlB/6P\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"lo\": \"us02\",\n" +
                    "      \"server\": \"MZsqihUFN6jqgL1o/I/DrGJz9tU/N86ufOpIVKYtD69GM9NJ/lHdoPrrf9WrlkyspOQLeNYjb3CLLdg7YBrFnjf+7G4TS7IObee61ruG/Dl29Tt4x4NLr2JThoS6foSCLhXmNjFUijgDc+X+q0VSeZYEHcuD5KnWMoeb+62j1lBTQzcgeeaBi5dPpedkQgUgIB6R17MUCXmesbagkcn5oDOniYoNXBDrgPVVbZq26rmD+ICLmspkLR5k/StlB/6P\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"lo\": \"ca01\",\n" +
                    "      \"server\": \"tXaWp1cGiY3LrgRJ2RGGNm/1OzXwFVZW+OPGGfZHanFo/V4aq92q91+c3J0e/8KGyAW3bJeHCab3yqw9doMBbANocLjMGxbs3a5cML8GaqO67TtUKrF087a5NXzaZzF67R06QbsHavVFXd9nNZPEzSPIZ2RNiDp7U0M3IHnmgYuXT6XnZEIFICAekdezFAl5nrG2oJHJ+aAzp4mKDVwQ6wAAsaAW+LPPnecyfmTUyeceZP0rZQf+jw==\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"lo\": \"ca02\",\n" +
                    "      \"server\": \"tXaWp1cGiY3BX+O10hSeUG/1OzXwFVZW+OPGGfZHanFo/V4aq92q91+c3J0e/8KGyAW3bJeHCab3yqw9doMBbANocLjMGxbs3a5cML8GaqO67TtUKrF087a5NXzaZzF67R06QbsHavVFXd9nNZPEzSPIZ2RNiDp7U0M3IHnmgYuXT6XnZEIFICAekdezFAl5nrG2oJHJ+aAzp4mKDVwQ69hOUZa6KsZuvHYTYHMD4MAeZP0rZQf+jw==\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"lo\": \"nl01\",\n" +
                    "      \"server\": \"3jznuX+2EleXh/8YImRxx2/1OzXwFVZW+OPGGfZHanFo/V4aq92q91+c3J0e/8KGyAW3bJeHCab3yqw9doMBbAEcY2HTyEw53a5cML8GaqO67TtUKrF087a5NXzaZzF67R06QbsHavX6HV2dvR8LdjQpafkWVw8HOLlOgyEzRS99JtoaSO40uAg8auOmR6lUGaohvK/QGk3I389ykMiKC6kzU2MDKnh7MSaFjMrVv7XAVev8N7vtkf85o/yXIJXu\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"lo\": \"nl02\",\n" +
                    "      \"server\": \"3jznuX+2ElfHLEQCyscoA2/1OzXwFVZW+OPGGfZHanFo/V4aq92q91+c3J0e/8KGyAW3bJeHCab3yqw9doMBbAEcY2HTyEw53a5cML8GaqO67TtUKrF087a5NXzaZzF67R06QbsHavX6HV2dvR8LdjQpafkWVw8HOLlOgyEzRS99JtoaSO40uAg8auOmR6lUGaohvK/QGk3I389ykMiKC2tDzJlytPF4HeDWvH/LNt6eIIRxflX3Yc9ikJCKQeMV\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"errmsg\": \"\"\n" +
                    "}"))
        }
    }

    private fun parseJsonObject(jsonObject: JSONObject) {
        // A non-zero code skips parsing entirely, so mVPNList stays empty and no showData call is
        // scheduled.
        if (jsonObject.optInt("code") == 0) {
            // Checked once for the whole list, so every entry is treated the same way.
            val vpnConnected = IPNetUtils.isVPNConnected()
            val dataArray: JSONArray = jsonObject.optJSONArray("data")
            val length = dataArray.length()
            val pingTasks = ArrayList<Future<*>>()
            Log.e("re", "length=" + length)
            for (i in 0 until length) {
                val serverObj = dataArray.optJSONObject(i)
                val item = ProxyItem()
                item.primaryKey = serverObj.optString("lo")
                // 解密服务器信息
                val serverString = DesEcbUtil.decodeValue(serverObj.optString("server"))
                // The decrypted text must itself be JSON with sip, port, pwd, name, icon, method
                // and cc fields.
                val server = JSONObject(serverString)
                val sip = server.optString("sip")
                item.hostIp = sip
                item.port = server.optString("port")
                // Parsed up front for the ping. A non-numeric port throws NumberFormatException
                // and aborts the whole parse.
                val port = item.port.toInt()
                item.pwd = server.optString("pwd")
                item.hostName = server.optString("name")
                item.hostIcon = server.optString("icon")
                item.method = server.optString("method")
                item.countryCode = server.optString("cc")

                if (!vpnConnected) {
                    // Each ping runs on the shared executor and writes into its own item from that
                    // thread. The Future is kept so that showData can wait for it.
                    pingTasks.add(MainApplication.default!!.executorService!!.submit {
                        item.ping = IPNetUtils.testServerBySocket(sip, port).toInt()
                    })
                }else{
                    // No socket test runs while a VPN is connected. The value -2 marks the item as
                    // untested, and showData's filter still keeps it.
                    item.ping = -2
                }
                mVPNList.add(item)
            }
            // The 1500 ms delay is fixed, so a list with no ping tasks appears no sooner. showData
            // still blocks on any ping that takes longer than this delay.
            mHandler.postDelayed({
                showData(mVPNList, pingTasks)
            }, 1500)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The caller receives RESULT_CANCELED here, which tells a dismissal apart from a selection
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
    }

    private fun initData() {
        // A finishing activity starts no new load.
        if (isFinishing) {
            return
        }
        if (!isFinishing) {
            // runOnUiThread runs the block inline when already on the main thread, so the first
            // load from onCreate starts synchronously.
            runOnUiThread {
                lastManualRefreshServerTimestamp = System.currentTimeMillis()
                showProgressDialog()
                loadVPNServerList()
            }
        }
    }

    private fun  showData(dataList: List<ProxyItem>, pingTasks: List<Future<*>>) {
        // An empty list, for example when the data array has no entries, goes straight to the
        // empty view.
        if (dataList.isNotEmpty()) {
            showProgressDialog()
            // Future.get blocks, so the waiting happens on the executor rather than on the main
            // thread.
            MainApplication.default?.executorService!!.execute {
                // sorts only once every ping has finished
                pingTasks.forEach { runCatching { it.get() } }
                // Timed-out (-1) and untested (-2) entries stay in the list along with real
                // latencies; only values below -2 are dropped.
                var list = dataList.filter {
                    it.ping >= -2
                }.toMutableList()
                list.sortWith(proxyItemComparator)
                // Views and the adapter are touched only on the main thread, hence the post
                // through mHandler.
                mHandler.post {
                    hideProgressDialog()
                    mEmptyView!!.visibility = View.GONE
                    mRecyclerView!!.visibility = View.VISIBLE
                    // Each load builds a new adapter instead of updating the old one.
                    mAdapter = CountryListAdapter(this, list)
                    mAdapter!!.setOnItemClickListener(object : CountryListAdapter.OnItemProxyClickListener<ProxyItem> {
                        override fun onItemClick(proxyItem: ProxyItem) {
                            if (null != proxyItem) {
                                    val url = "ss://"+proxyItem.method+":"+proxyItem.pwd+"@"+proxyItem.hostIp+":"+proxyItem.port
                                val intent = Intent("com.talneria.shadowsocks.connect")
                                intent.putExtra("url", url)
                                // The chosen name and icon are persisted before the activity
                                // finishes.
                                PreferenceUtil.setProxyCountryName(proxyItem.hostName)
                                PreferenceUtil.setProxyCountryIcon(proxyItem.hostIcon)
                                // The caller receives the URL in the url extra of an intent with
                                // this custom action.
                                setResult(Activity.RESULT_OK,intent)
                                finish()
                            }
                        }
                    })
                    mRecyclerView!!.adapter = mAdapter
                }
            }
        } else {
            showEmptyView()
        }
    }

    private fun showEmptyView() {
        // Also stops the spinner, so callers do not need to hide it separately.
        mEmptyView!!.visibility = View.VISIBLE
        mRecyclerView!!.visibility = View.GONE
        hideProgressDialog()
    }

    /**
     * 在第三个item后插入广告位
     */
    private fun insertAd2List(inputDataList: List<ProxyItem>): List<ProxyItem> {
        // The input list is copied, so the caller's list keeps its original size.
        var list = inputDataList.toMutableList()
        val adItem = ProxyItem()
        // proxyItemType 1 marks the placeholder; its other fields keep their defaults.
        adItem.proxyItemType = 1
        // Index 3 needs at least three items, otherwise add throws IndexOutOfBoundsException.
        // Example: five servers give six entries, with the placeholder in fourth place.
        list.add(3, adItem)
        return list
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the click listener, then releases the adapter and the banner ad along with the
        // activity.
        mAdapter?.removeOnItemClickListener()
        mAdapter?.onDestroy()
        adView?.destroy()
    }
}
