/*
 * Draws a round button that shows one of two bitmaps, with expanding ripple rings and an animated
 * checkmark, and turns taps inside its central area into clicks. setState switches between
 * STATE_NORMAL, STATE_WAITING and STATE_FINISHED. The last two start two looping ValueAnimators,
 * and a Handler message starts the second one after the first so the rings are out of phase. The
 * animator listeners write radius, alpha and checkmark fields that onDraw reads, and every redraw
 * passes through a throttled invalidate. Radii and the touch area are set by a one-shot layout
 * listener, so setState and touches are meant to come after the first layout.
 */
package com.talneria.shadowsocks.ui.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator

import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.utils.DensityUtils

class CircleAnimationView : View {
    /**
     * The view has no size yet during construction, so this starts at 0 and is replaced in the
     * layout listener by half the normal bitmap's pixel width.
     */
    private var minRadius = Math.min(width, height) / 4f

    /**
     * Half the shorter side, e.g. 400x300 gives 150; it is copied once into mMaxRadius at layout.
     */
    private val maxRadius: Float
        get() = Math.min(width, height) / 2f
    /**
     * Built during construction, so it uses the constructing thread's looper; it only acts on
     * MSG_SECOND_ANIMATION_INDEX, where arg1 == 0 asks for the delayed start of the second ring.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_SECOND_ANIMATION_INDEX) {
                val needDelayStart = msg.arg1 == 0
                playAnimation2(needDelayStart)
            }
        }
    }
    private var mCirclePaint: Paint? = null
    private var mCirclePaint2: Paint? = null
    private var mLinePaint: Paint? = null
    private var mBlurBgPaint: Paint? = null
    private var mBgOuterPaint: Paint? = null
    private var mBorderPaint: Paint? = null
    private var mAnimator: ValueAnimator? = null
    private var mAnimator2: ValueAnimator? = null
    /**
     * Holds one of the companion STATE_ values; the update listeners and onDraw branch on it.
     */
    private var mState = STATE_NORMAL
    private var mBitmap: Bitmap? = null
    private var mPressedBitmap: Bitmap? = null

    /**
     * 按钮点击区域
     */
    private var mContainerRectF: RectF? = null

    /**
     * 设备屏幕密度是否为 3.0
     */
    private var is30DensityDevice = false
    /**
     * Current radii of the first and second ripple ring, written by the animators and read in
     * onDraw.
     */
    private var mCurrentRadius = 0f
    private var mCurrentRadius2 = 0f
    /**
     * Checkmark stroke offsets from the start point; line1 grows along the short stroke and line2
     * holds the end of the long stroke.
     */
    private var line1_x = 0
    private var line1_y = 0
    private var line2_x = 0
    private var line2_y = 0
    /**
     * Last alpha pushed into mCirclePaint and mCirclePaint2, 0..255.
     */
    private var mPaintAlpha = 255
    private var mPaintAlpha2 = 255
    /**
     * Shifts the start of the long stroke left of the short stroke's end; initRes sets it to 0.
     */
    private var mDimenIntervalPixels = 5
    private var mPressed = false //按钮状态
    private var mPressDownInRectF = false //第一次按下时是否在矩形区域里面

    /**
     * 中心图片半径
     */
    private var mInnerCircleRadius = 0

    /**
     * 左边的钩的长度
     */
    private var mLeftCheckmarkLength = 0

    /**
     * 右边的钩的长度
     */
    private var mRightCheckmarkLegnth = 0
    /**
     * Told once the checkmark's second stroke finishes.
     */
    private var callback: IAnimationStateCallback? = null
    /**
     * Kept here instead of in View so onTouchEvent can fire it only for taps inside
     * mContainerRectF.
     */
    private var onClickListener: OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initRes()
    }

    constructor(context: Context) : super(context) {
        initRes()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initRes()
    }

    /**
     * Time of the last invalidate that went through, used by the throttled invalidate(Long).
     */
    private var mLastInvalidateTime = 0L
    /**
     * Layer type saved by openHardwareAcc before it forces a hardware layer.
     */
    internal var mLayerType = 0

    /**
     * Builds the paints and decodes both bitmaps once per view; sizes that depend on layout are
     * left to the global layout listener registered at the end.
     */
    private fun initRes() {
        /**    >>>>>>>>>>>>>>>>>>>    选中和按下的波纹    >>>>>>>>>>>>>>>>>>>    */
        mCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        mCirclePaint?.apply {
            strokeWidth = DensityUtils.dp2pxF(1.5f)
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = resources.getColor(R.color.circlr_line_color)
        }
        mCirclePaint2 = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        mCirclePaint2?.apply {
            strokeWidth = DensityUtils.dp2pxF(1.5f)
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = resources.getColor(R.color.circlr_line_color)
        }

        /**    >>>>>>>>>>>>>>>>>>    画勾    >>>>>>>>>>>>>>>>>>    */
        mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        mLinePaint?.apply {
            this.isAntiAlias = true
            this.color = resources.getColor(android.R.color.white)
            this.style = Paint.Style.STROKE
            this.strokeCap = Paint.Cap.ROUND
            this.strokeWidth = DensityUtils.dp2pxF(3f)
        }


        /**    >>>>>>>>>>>>>>>>>>>>>>>    背景    >>>>>>>>>>>>>>>>>>>>>>>    */
        mBgOuterPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            strokeWidth = DensityUtils.dp2pxF(10f)
            style = Paint.Style.STROKE
            color = resources.getColor(R.color.bg_outer_color)
        }
        // With 0, the long stroke starts exactly where the short stroke ends.
        mDimenIntervalPixels = 0
        mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = DensityUtils.dp2pxF(1f)
            color = resources.getColor(R.color.bg_outer_border_color)
        }
        mBlurBgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            color = resources.getColor(R.color.bg_blur_color)
            // Blurs the edge of the finished-state background disc by 50dp.
            maskFilter = BlurMaskFilter(
                DensityUtils.dp2pxF(50f),
                BlurMaskFilter.Blur.NORMAL
            )
        }

        /** 按钮背景图   */
        mBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle_normal)
        mPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle_pressed)
        // Short and long checkmark strokes, 20dp and 35dp in pixels; they are also the animators'
        // end values.
        mLeftCheckmarkLength = DensityUtils.dp2px(20f)
        mRightCheckmarkLegnth = DensityUtils.dp2px(35f)
        is30DensityDevice = DensityUtils.is30Density
        // Width and height are only known after layout, so radii, touch area and bitmap size are
        // computed here.
        viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on the first call so later layouts don't overwrite the values, which
                    // therefore reflect the first size only.
                    viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                    mMaxRadius = maxRadius
                    // Ripples start at the edge of the normal bitmap in its own pixel size, e.g. a
                    // 120px wide bitmap gives 60.
                    this@CircleAnimationView.minRadius = mBitmap!!.width.toFloat() / 2
                    mMinRadius = this@CircleAnimationView.minRadius
                    // Middle half of the view, e.g. 400x400 gives (100,100)-(300,300); only
                    // touches here press the button.
                    mContainerRectF = RectF(
                        (width / 4).toFloat(),
                        (height / 4).toFloat(),
                        (width * 3 / 4).toFloat(),
                        (height * 3 / 4).toFloat()
                    )
                    // The bitmap is scaled to a square of side 2*width/3, e.g. 400 wide gives
                    // radius 133.
                    mInnerCircleRadius = width / 3
                }
            })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ends animators and drops the pending second-ring message so nothing keeps running on a
        // detached view.
        stopAnimation()
    }

    //恢复原来的图层类型
    private fun closeHardwareAcc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(mLayerType, null)
        }
    }

    //自动打开硬件加速
    private fun openHardwareAcc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Saves the current type so it can be put back, then switches to a hardware layer if
            // not already on one.
            mLayerType = layerType
            if (layerType != LAYER_TYPE_HARDWARE) {
                setLayerType(LAYER_TYPE_HARDWARE, null)
            }
        }
    }

    /**
     * @param callback
     * 动画状态回调
     */
    fun startObserver(callback: IAnimationStateCallback) {
        this.callback = callback
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    override fun onDraw(canvas: Canvas) {
        // Draw order is blurred disc (finished only), rings (waiting, below the bitmap), bitmap,
        // then rings and checkmark (finished, above the bitmap).
        val centerX = width / 2
        val centerY = height / 2
        val innerCircleSpaceDistance = centerX / 3 //内部圆圈到按钮边界的距离
        // The checkmark starts a little left of centre and mLeftCheckmarkLength above it, so the
        // short stroke ends level with the centre.
        val line_start_x = centerX - centerX / 8
        val line_start_y = centerY - mLeftCheckmarkLength
        if (mState == STATE_FINISHED) {
            if (mBlurBgPaint != null) {
                // E.g. centerX 200 with 10dp = 30px gives a disc of radius 70.
                val padding = DensityUtils.dp2pxF(10f)
                canvas.drawCircle(
                    centerX.toFloat(), centerY.toFloat(), centerX / 2 - padding,
                    mBlurBgPaint!!
                )
            }
        }
        if (mState == STATE_WAITING) {
            canvas.drawCircle(
                centerX.toFloat(), centerY.toFloat(), mCurrentRadius,
                mCirclePaint!!
            )
            canvas.drawCircle(
                centerX.toFloat(), centerY.toFloat(), mCurrentRadius2,
                mCirclePaint2!!
            )
        }
        // The pressed bitmap is shown while a touch that began inside mContainerRectF is held.
        var bitmap = mBitmap
        if (mPressed) {
            bitmap = mPressedBitmap
        }
        // A square of side 2*mInnerCircleRadius centred on the view; a null source rect scales the
        // whole bitmap into it.
        val destInnerCircleRectF = Rect()
        destInnerCircleRectF.left = centerX - mInnerCircleRadius
        destInnerCircleRectF.top = centerY - mInnerCircleRadius
        destInnerCircleRectF.right = centerX + mInnerCircleRadius
        destInnerCircleRectF.bottom = centerY + mInnerCircleRadius
        canvas.drawBitmap(bitmap!!, null, destInnerCircleRectF, null)
        if (mState == STATE_FINISHED) {
            canvas.drawCircle(
                centerX.toFloat(), centerY.toFloat(), mCurrentRadius,
                mCirclePaint!!
            )
            canvas.drawCircle(
                centerX.toFloat(), centerY.toFloat(), mCurrentRadius2,
                mCirclePaint2!!
            )

            //小勾部分
            canvas.drawLine(
                line_start_x.toFloat(),
                line_start_y.toFloat(),
                (line_start_x + line1_x).toFloat(),
                (line_start_y + line1_y).toFloat(),
                mLinePaint!!
            )

            //大勾部分
            if (line1_x >= mLeftCheckmarkLength) {
                // The long stroke appears only after the short one is complete, from its end up
                // and to the right to (line2_x, line2_y).
                canvas.drawLine(
                    (line_start_x + line1_x - mDimenIntervalPixels).toFloat(),
                    (line_start_y + line1_y).toFloat(),
                    (line_start_x + line2_x).toFloat(),
                    (line_start_y + line2_y).toFloat(),
                    mLinePaint!!
                )
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Whether the gesture began inside the touch area is remembered so the release can
                // be matched against it.
                mPressDownInRectF = mContainerRectF!!.contains(x, y)
                if (mPressDownInRectF) {
                    mPressed = true
                    invalidate(System.currentTimeMillis())
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                mPressed = false
                mPressDownInRectF = mPressed
                invalidate(System.currentTimeMillis())
            }
            // A click needs both press and release inside mContainerRectF; it then returns true
            // without calling super.
            MotionEvent.ACTION_UP -> {
                if (mPressDownInRectF) {
                    if (mContainerRectF!!.contains(x, y)) {
                        if (onClickListener != null) {
                            onClickListener!!.onClick(this)
                        }
                        mPressed = false
                        invalidate(System.currentTimeMillis())
                        return true
                    }
                }
                // Any other release clears the pressed look.
                mPressDownInRectF = false
                mPressed = mPressDownInRectF
                invalidate(System.currentTimeMillis())
            }
        }
        // setOnClickListener marks the view clickable, so super returns true here and later events
        // of the gesture keep coming.
        return super.onTouchEvent(event)
    }

    /**
     * 最大半径
     */
    private var mMaxRadius = 0f

    /**
     * 最小半径
     */
    private var mMinRadius = 0f
    /**
     * Values other than the three STATE_ constants match no branch and leave the view unchanged.
     */
    fun setState(state: Int) {
        if (state == STATE_FINISHED) {
            mState = STATE_FINISHED
            mCurrentRadius = 0f
            mCurrentRadius2 = 0f
            stopAnimation()
            // Short stroke: x and y grow together from 0 to mLeftCheckmarkLength, a 45-degree line
            // down and right, in 250 ms.
            val animator1 = ValueAnimator.ofInt(0, mLeftCheckmarkLength)
            animator1.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Int
                line1_x = value
                line1_y = value
                invalidate(System.currentTimeMillis())
            }
            animator1.interpolator = AccelerateInterpolator()
            animator1.duration = 250
            val animator2 = ValueAnimator.ofInt(0, mRightCheckmarkLegnth)
            animator2.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Int
                // Long stroke end is line1 plus (v, -v); with line1 at 20dp and v at 35dp it ends
                // at (55dp, -15dp) from the start, up and right.
                line2_x = line1_x + value
                line2_y = line1_y - value
                invalidate(System.currentTimeMillis())
            }
            animator2.interpolator = AccelerateDecelerateInterpolator()
            animator2.duration = 300
            animator2.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                // Fires only after the long stroke, about 550 ms after start since the strokes run
                // in sequence.
                override fun onAnimationEnd(animation: Animator) {
                    if (callback != null) {
                        callback!!.onAnimationEnd()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }
            })
            val animator = AnimatorSet()
            // animator2 begins only when animator1 ends, so line1 already holds its full value
            // when line2 is computed.
            animator.play(animator2).after(animator1)
            animator.start()
            // Rings are restarted with the longer delays, so they begin after the checkmark has
            // been drawn.
            playAnimation(true)
        } else if (state == STATE_NORMAL) {
            // Puts the view on a hardware layer, remembering the old type in mLayerType.
            openHardwareAcc()
            mState = STATE_NORMAL
            mCurrentRadius = 0f
            mCurrentRadius2 = 0f
            stopAnimation()
            invalidate()
        } else if (state == STATE_WAITING) {
            mState = STATE_WAITING
            mCurrentRadius = 0f
            mCurrentRadius2 = 0f
            // Without delay the first ring starts at once and the second after ANIMATION_DURATION.
            playAnimation(false)
        }
    }

    /**
     * end() rather than cancel() is used, so the cancel listeners don't run; radii are zeroed here
     * directly and the references cleared so playAnimation builds fresh animators.
     */
    private fun stopAnimation() {
        mCurrentRadius = 0f
        mCurrentRadius2 = 0f
        if (mAnimator != null) {
            mAnimator!!.end()
            mAnimator = null
        }
        if (mAnimator2 != null) {
            mAnimator2!!.end()
            mAnimator2 = null
        }
        // Stops a queued second-ring start from firing after the stop.
        mHandler.removeMessages(MSG_SECOND_ANIMATION_INDEX)
    }

    /**
     * 限制刷新频率的刷新
     *
     * @param currentTimeMillis 刷新时间
     */
    private fun invalidate(currentTimeMillis: Long) {
        // Calls within 10 ms of the last accepted one are dropped, e.g. last at 1000: 1005 is
        // skipped and 1010 redraws.
        if (currentTimeMillis - mLastInvalidateTime < MIN_INVALIDATE_INTERVAL) {
            return
        }
        invalidate()
        mLastInvalidateTime = currentTimeMillis
    }

    /**
     * 圆形扩散动画
     *
     * @param needDelay ：是否延迟启动
     */
    private fun playAnimation(needDelay: Boolean) {
        // Only runs in the waiting or finished state; does nothing else if the first ring animator
        // already exists, so repeated calls don't stack rings.
        if (mState == STATE_WAITING || mState == STATE_FINISHED) {
            mCurrentRadius = 0f
            if (mAnimator == null) {
                mAnimator = ValueAnimator.ofFloat(0f, 0.5f, 1f)
                mAnimator!!.duration = ANIMATION_DURATION
                // Ignores frames once the state has left waiting or finished, leaving the stopped
                // radius alone.
                mAnimator!!.addUpdateListener { animation: ValueAnimator ->
                    if (mState != STATE_WAITING && mState != STATE_FINISHED) {
                        return@addUpdateListener
                    }
                    val value = animation.animatedValue as Float
                    // Linear between mMinRadius and mMaxRadius, e.g. min 60, max 200 and value 0.5
                    // give 130.
                    mCurrentRadius = ((mMaxRadius - mMinRadius) * value
                            + mMinRadius)
                    // Alpha rises and falls in a triangle: value 0.25 and 0.75 both give 127, 0.5
                    // gives 255 and 1 gives 0.
                    if (value < 0.5f) {
                        mPaintAlpha = (510 * value).toInt()
                    } else {
                        mPaintAlpha = (255 * (2 - 2 * value)).toInt()
                    }
                    mCirclePaint!!.alpha = mPaintAlpha
                    invalidate(System.currentTimeMillis())
                }
                mAnimator!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    // Also drops the queued second-ring start so a cancelled first ring doesn't
                    // launch the second.
                    override fun onAnimationCancel(animation: Animator) {
                        mHandler.removeMessages(MSG_SECOND_ANIMATION_INDEX)
                        mCurrentRadius = 0f
                        mPaintAlpha = 0
                    }
                })
                mAnimator!!.interpolator = AccelerateDecelerateInterpolator()
                mAnimator!!.repeatMode = ValueAnimator.RESTART
                mAnimator!!.repeatCount = ValueAnimator.INFINITE
                // With delay the first ring starts at 1500 ms.
                if (needDelay) {
                    mAnimator!!.startDelay = 1500
                }
                mAnimator!!.start()

                // 延迟启动第二个扩散动画
                val message = Message.obtain()
                message.what = MSG_SECOND_ANIMATION_INDEX
                if (needDelay) {
                    message.arg1 = 0
                } else {
                    message.arg1 = 1
                }
                // With delay the message arrives at 1750 ms and the second ring adds 2000 ms,
                // starting at 3750 ms; without delay it starts at 3500 ms, one full cycle after
                // the first.
                val duration = if (needDelay) ANIMATION_DURATION / 2 else ANIMATION_DURATION
                mHandler.sendMessageDelayed(message, duration)
            }
        }
    }

    /**
     * 圆形扩散动画2
     *
     * @param needDelay
     */
    private fun playAnimation2(needDelay: Boolean) {
        if (mState == STATE_WAITING || mState == STATE_FINISHED) {
            // Same ring as playAnimation, driving mCurrentRadius2 and mCirclePaint2; the null
            // check keeps a late message from creating a second copy.
            if (mAnimator2 == null) {
                mCurrentRadius2 = 0f
                mAnimator2 = ValueAnimator.ofFloat(0f, 0.5f, 1f)
                mAnimator2!!.duration = ANIMATION_DURATION
                mAnimator2!!.addUpdateListener { animation: ValueAnimator ->
                    if (mState != STATE_WAITING && mState != STATE_FINISHED) {
                        return@addUpdateListener
                    }
                    val value = animation.animatedValue as Float
                    mCurrentRadius2 = ((mMaxRadius - mMinRadius) * value
                            + mMinRadius)
                    if (value <= 0.5f) {
                        mPaintAlpha2 = (510 * value).toInt()
                    } else {
                        mPaintAlpha2 = (255 * (2 - 2 * value)).toInt()
                    }
                    mCirclePaint2!!.alpha = mPaintAlpha2
                    invalidate(System.currentTimeMillis())
                }
                mAnimator2!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {
                        mCurrentRadius2 = 0f
                        mPaintAlpha2 = 0
                    }
                })
                mAnimator2!!.interpolator = AccelerateDecelerateInterpolator()
                mAnimator2!!.repeatMode = ValueAnimator.RESTART
                mAnimator2!!.repeatCount = ValueAnimator.INFINITE
                if (needDelay) {
                    // Only used when reached from a delayed playAnimation via arg1 == 0.
                    mAnimator2!!.startDelay = 2000
                }
                mAnimator2!!.start()
            }
        }
    }

    /**
     * Restarts rings with the long delays; running animators are left alone by the null checks.
     */
    fun onResume() {
        if (mState == STATE_WAITING || mState == STATE_FINISHED) {
            playAnimation(true)
        }
    }

    fun onStop() {
        stopAnimation()
    }

    /**
     * Uses cancel(), so for started animators the cancel listeners zero radii and alpha and the
     * first removes the pending message.
     */
    fun cancelAnimation() {
        if (mAnimator != null) {
            mAnimator!!.cancel()
            mAnimator = null
        }
        if (mAnimator2 != null) {
            mAnimator2!!.cancel()
            mAnimator2 = null
        }
    }

    /**
     * 初始化动画中间状态
     */
    private fun drawStaticCircleAnimation() {
        // 线1
        mCurrentRadius = 0f
        // Poses ring 1 at value 0.25 and ring 2 at 0.8 with zero-length animators instead of
        // looping them.
        val animator = ValueAnimator.ofFloat(0.25f)
        animator.duration = 0
        animator.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            mCurrentRadius = ((mMaxRadius - mMinRadius) * value
                    + mMinRadius)
            // 255 - 56 = 199 for value 0.25, so this ring is fainter the further it has spread.
            mPaintAlpha = 255 - (225 * value).toInt()
            mCirclePaint!!.alpha = mPaintAlpha
            invalidate(System.currentTimeMillis())
        }
        // 线2
        mCurrentRadius2 = 0f
        val animator2 = ValueAnimator.ofFloat(0.8f)
        animator2.duration = 0
        animator2.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            mCurrentRadius2 = ((mMaxRadius - mMinRadius) * value
                    + mMinRadius)
            mPaintAlpha2 = 143
            mCirclePaint2!!.alpha = mPaintAlpha2
            invalidate(System.currentTimeMillis())
        }
        val animatorSet = AnimatorSet()
        animatorSet.play(animator2).after(150).after(animator)
        animatorSet.start()
    }

    /**
     * The listener is kept locally instead of being passed to super; setting clickable makes
     * super.onTouchEvent keep consuming the gesture.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if (!isClickable) {
            isClickable = true
        }
        onClickListener = l
    }

    /**
     * 回收资源
     */
    fun onDestory() {
        // Recycles both bitmaps, clears checkmark offsets and the callback, and cancels started
        // animators.
        if (mBitmap != null) {
            if (!mBitmap!!.isRecycled) {
                mBitmap!!.recycle()
                mBitmap = null
            }
        }
        if (mPressedBitmap != null) {
            if (!mPressedBitmap!!.isRecycled) {
                mPressedBitmap!!.recycle()
                mPressedBitmap = null
            }
        }
        line1_x = 0
        line1_y = 0
        line2_x = 0
        line2_y = 0
        callback = null
        // isStarted also covers animators still waiting out their startDelay.
        if (mAnimator != null) {
            if (mAnimator!!.isStarted) {
                mAnimator!!.cancel()
            }
        }
        if (mAnimator2 != null) {
            if (mAnimator2!!.isStarted) {
                mAnimator2!!.cancel()
            }
        }
    }

    /**
     * Pixel width of the decoded normal bitmap, or 0 once onDestory has cleared it.
     */
    fun getCenterBitmapWidth(): Int {
        return if (mBitmap != null) {
            mBitmap!!.width
        } else {
            0
        }
    }

    /**
     * 回调
     */
    interface IAnimationStateCallback {
        /**
         * Invoked from the checkmark AnimatorSet when its second stroke ends.
         */
        fun onAnimationEnd()
    }

    companion object {
        /**
         * Passed to setState; mState always holds one of these.
         */
        val STATE_NORMAL = 0
        val STATE_WAITING = 1
        val STATE_FINISHED = 2
        /**
         * what code for the delayed second-ring start, removed by stopAnimation and the first
         * ring's cancel listener.
         */
        private const val MSG_SECOND_ANIMATION_INDEX = 1
        /**
         * Length of one ring cycle in ms; half of it is the delayed message time.
         */
        private const val ANIMATION_DURATION = 3500L

        /**
         * 两次invalidate之间的最短时间间隔
         */
        private const val MIN_INVALIDATE_INTERVAL = 10L
    }
}
