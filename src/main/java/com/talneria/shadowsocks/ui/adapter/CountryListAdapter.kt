/*
 * Binds a fixed list of proxy entries to a RecyclerView, where each entry's proxyItemType picks
 * either a country row or an ad row. Country rows show the host name, a ping label coloured
 * against a 5000 ms threshold, a signal image level from IPNetUtils, and a flag drawable found by
 * country code, with a Glide load of hostIcon as the fallback. Row clicks go to an optional
 * listener that can be set or cleared at any time. Ad rows are inflated but not bound here. A null
 * list yields zero items.
 */
package com.talneria.shadowsocks.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.ads.nativetemplates.TemplateView
import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.ui.ProxyItem
import com.talneria.shadowsocks.utils.DensityUtils
import com.talneria.shadowsocks.utils.IPNetUtils

class CountryListAdapter(private val mContext: Context, mProxyList: List<ProxyItem>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val mProxyList: List<ProxyItem>?
    private var PROXY_ITEM = 0
    private var mListener: OnItemProxyClickListener<ProxyItem>? = null
    private var mAutoColorRes = ContextCompat.getColor(mContext, R.color.auto_color)
    private var mPingTimeColorRes = ContextCompat.getColor(mContext, R.color.ping_time_1)
    private var mSlowPingTimeColorRes = ContextCompat.getColor(mContext, R.color.ping_time_2)
    private var mAutoTextSize = DensityUtils.dp2px(12f)
    private var mPingTimeTextSize = DensityUtils.dp2px(10f)

    fun setOnItemClickListener(listener: OnItemProxyClickListener<ProxyItem>) {
        mListener = listener
    }

    fun removeOnItemClickListener() {
        mListener = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == PROXY_ITEM) {
            val view = mInflater.inflate(R.layout.item_country, parent, false)
            return CountryVH(view)
        } else {
            val view = mInflater.inflate(R.layout.item_ad, parent, false)
            return AdViewHolder(view)
        }
    }

    private val AD_TYPE = 1

    /**
     * Returning proxyItemType directly keeps onCreateViewHolder and onBindViewHolder in agreement;
     * the list is only read when getItemCount is above zero, so it is non-null here.
     */
    override fun getItemViewType(position: Int): Int {
        return mProxyList!!.get(position).proxyItemType
    }

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        val item: ProxyItem = mProxyList!![position]
        if (item.proxyItemType == PROXY_ITEM) {
            val vh = itemHolder as CountryVH
            if (item != null) {
                vh.mGlobalIcon.visibility = View.GONE
                vh.mProxyIcon.visibility = View.VISIBLE
                vh.mAutoTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                // The colour is set before the text, so it also applies to the "Disable" and
                // no-measurement labels; for example, 6000 gives the slow colour and 120 gives the
                // normal one.
                if (item.ping > 5000) {
                    vh.mAutoTv.setTextColor(mSlowPingTimeColorRes)
                } else {
                    vh.mAutoTv.setTextColor(mPingTimeColorRes)
                }
                // A ping of -1 marks a disabled server; other non-positive values mean no measurement
                if (item.ping <= 0) {
                    if (item.ping == -1) {
                        vh.mAutoTv.setText("Disable")
                    } else {
                        vh.mAutoTv.setText("Not visible when connected")
                    }
                } else {
                    vh.mAutoTv.setText("${item.ping}ms")
                }
                vh.mProxyName.setText(item.hostName)
                val level: Int = IPNetUtils.getVPNServerLevel(item.ping)
                vh.mSignalImg.setImageLevel(level)
                val rid: Int = getCountryFlagResourceId(item.countryCode)
                // The helper maps a missing drawable to -1, so only a real flag resource passes
                // this test.
                if (rid > 0) {
                    // Clearing cancels any Glide request still pending on this recycled view, so a
                    // late hostIcon from an earlier binding cannot replace the flag.
                    Glide.with(mContext).clear(vh.mProxyIcon)
                    vh.mProxyIcon.setImageResource(rid)
                } else {
                    Glide.with(mContext).load(item.hostIcon).into(vh.mProxyIcon)
                }
            }
            // mListener is read at click time, so removeOnItemClickListener after binding stops
            // callbacks, while the position is the one captured when the row was bound.
            vh.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mListener != null) {
                        mListener!!.onItemClick(mProxyList!!.get(position))
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return if (mProxyList == null || mProxyList.isEmpty()) 0 else mProxyList.size
    }

    /**
     * Builds the name from the code, so "us" looks up flag_us and a null code becomes flag_null;
     * getIdentifier returns 0 when nothing matches.
     */
    private fun getCountryFlagResourceId(cc: String?): Int {
        val resourceId: Int = mContext.resources.getIdentifier(
            String.format("flag_%s", cc),
            "drawable", mContext.packageName
        )
        if (resourceId > 0) {
            return resourceId
        }
        return -1
    }

    class NativeAdVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Looks up the child views once per holder so that rebinding a recycled row needs no more
     * findViewById calls.
     */
    class CountryVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mGlobalIcon: ImageView
        var mProxyIcon: ImageView
        var mProxyName: TextView
        var mSignalImg: ImageView
        var mAutoTv: TextView

        init {
            mGlobalIcon = itemView.findViewById(R.id.global_label)
            mProxyIcon = itemView.findViewById(R.id.country_label)
            mProxyName = itemView.findViewById(R.id.country_name)
            mSignalImg = itemView.findViewById(R.id.proxy_signal)
            mAutoTv = itemView.findViewById(R.id.auto_tv)
        }
    }

    fun onDestroy() {
    }

    interface OnItemProxyClickListener<T> {
        fun onItemClick(t: T)
    }

    /**
     * Holds the ad template and its container; onBindViewHolder leaves these rows untouched.
     */
    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var templateView: TemplateView
        var adContaienr: View

        init {
            adContaienr = view.findViewById(R.id.ad_container)
            templateView = view.findViewById(R.id.my_template)
        }
    }


    init {
        this.mProxyList = mProxyList
    }
}
