/*
 * Posts a news notification from background work, reached either through the JobIntentService
 * queue (enqueueWork, then onHandleWork) or directly through goStart, which builds its own
 * instance and runs the work through Task. Both paths hold a partial wake lock that times out
 * after 30 seconds, pick an item with getNews and pass it to the News overload of
 * showNotification. When the fetch or posting throws, they retry until a counter passes its limit,
 * then post a generic text notification. If the item has an image, Picasso loads it into the
 * notification's RemoteViews on the main thread and posts it under the same id.
 */
package com.garreza.background

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.garreza.R
import com.garreza.Task
import com.garreza.activity.HomeActivity
import com.garreza.model.Cms
import com.garreza.model.News
import com.garreza.service.OKCmsService
import com.garreza.service.OKNewsService
import com.garreza.service.interfaces.ICmsService
import com.garreza.service.interfaces.INewsService
import com.squareup.picasso.Picasso

@SuppressLint("SpecifyJobSchedulerIdRange")
class NotificationJobService : JobIntentService() {

    companion object {

        private const val JOB_ID = 1999

        private const val TAG = "NotificationService"

        /**
         * Companion counter shared by every goStart call in the process; instance methods read the
         * instance properties of the same names instead.
         */
        var retries : Int = 0
        val maxRetries : Int = 7

        fun enqueueWork(context: Context, work: Intent) {

            // JobIntentService needs the same job id for every enqueue of one service class, so
            // the fixed JOB_ID is always used.
            enqueueWork(context, NotificationJobService::class.java, JOB_ID, work)
        }

        /**
         * Runs the fetch and post outside the job queue, retrying by calling itself with a new
         * wake lock on each attempt.
         */
        fun goStart(context: Context)  {

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            val wakeLock: PowerManager.WakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyApp::MyWakelockTag").apply {
                        // The timeout lets the lock drop after 30 seconds even if neither Task
                        // callback runs.
                        acquire(30000L)
                    }

            // An instance made with a constructor never goes through onCreate, so both services
            // are set here by hand, and context is passed to every call instead of the default
            // this.
            val notificationService = NotificationJobService()
            notificationService.cmsHomeService = OKCmsService(context)
            notificationService.newsService = OKNewsService(context)

            // The first callback logs completion and the second logs the error, and both release
            // this call's lock.
            Task<Unit>({

                Log.i(TAG, "Completed")
                wakeLock.release()

            },{ error ->

                wakeLock.release()
                Log.e(TAG, error.message, error)
            }).execute(
                {
                    try {
                        notificationService.newsAndShow(context)
                    } catch (e : Exception) {
                        Log.e(TAG, e.message, e)
                        // With retries starting at 0, failures at counts 0 through 7 each trigger
                        // a rerun, so there are up to nine attempts before the counter resets and
                        // the generic notification is posted.
                        if (retries <= maxRetries)
                        {
                            retries++
                            goStart(context)
                        } else {
                            retries = 0
                            notificationService.showNotification(context)
                        }
                    }
                })
        }
    }

    /**
     * These counters shadow the companion ones inside instance methods, so onHandleWork and
     * goStart count their retries separately.
     */
    var retries : Int = 0
    val maxRetries : Int = 7

    /**
     * Counts image reload attempts made from the Picasso failure listener; it is reset once the
     * limit is passed.
     */
    val maxRetriesPicasso : Int = 7
    var retriesPicasso : Int = 0

    /**
     * Set in onCreate for queued work or by goStart; reading them before either throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cmsHomeService : ICmsService
    private lateinit var newsService : INewsService
    private lateinit var wakeLock : PowerManager.WakeLock

    override fun onCreate() {
        super.onCreate()

        cmsHomeService = OKCmsService(this)
        newsService = OKNewsService(this)
    }

    /**
     * Retries by calling itself with the same intent, so a failing run can nest up to eight levels
     * deep before the fallback notification is posted.
     */
    override fun onHandleWork(intent: Intent) {

        try {

            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
                .apply {
                    acquire(30000L)
                }

            newsAndShow(this)

            // Reached only when newsAndShow returns normally; the catch branch handles the lock on
            // failure.
            wakeLock.release()

        } catch (e : Exception) {

            Log.e(TAG, e.message, e)
            if (retries <= maxRetries)
            {
                retries++
                // The re-run takes its own lock, so this one is let go first.
                if (wakeLock.isHeld) wakeLock.release()
                onHandleWork(intent)
            } else {
                retries = 0
                showNotification()
                wakeLock.release()
            }
        }
    }

    fun newsAndShow(context : Context) {
        showNotification(getNews(context), context)
    }

    /**
     * Returns the first item with a non-blank image from the language's news list, or the last
     * item if none has one; an empty list throws at index 0, which reaches the caller's retry.
     */
    fun getNews(context: Context) : News {

        val isPortuguese = context.resources.getBoolean(R.bool.isPortuguese)
        if (isPortuguese)
        {
            val brNews = newsService.getBrNews(0,5)
            var i = 0
            // Trace for images [blank, blank, set]: item 0 is read twice (i becomes 1), then item
            // 1 (i becomes 2), then item 2 (i becomes 3); item 2 has an image, so it is returned.
            var newsItemSelected = brNews[i]
            // Look for the first news item that has an image
            while (newsItemSelected.image.isNullOrBlank() && i < brNews.size)
            {
                newsItemSelected = brNews[i]
                i++
            }
            // Define News from BR
            newsItemSelected.isBrNews = true
            return newsItemSelected
        } else {
            // This branch leaves isBrNews as the service returned it.
            val noBrNews = newsService.getNoBrNews(0,5)
            var i = 0
            var newsItemSelected = noBrNews[i]
            // Look for the first news item that has an image
            while (newsItemSelected.image.isNullOrBlank() && i < noBrNews.size)
            {
                newsItemSelected = noBrNews[i]
                i++
            }
            // define news from World
            return newsItemSelected
        }
    }

    /**
     * Builds its title and text from one of two string pairs, chosen by whether cms.type equals
     * "platform", and uses the service itself as the context.
     */
    fun showNotification(cms: Cms) {

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Masking keeps the low 28 bits so the Int is never negative; for example 0x1_0000_0005
        // gives 5. This distinct request code keeps each PendingIntent from matching an earlier
        // one.
        val uniqueCode = (System.currentTimeMillis() and 0xfffffff).toInt()

        val notificationTitle =
        if (cms.type == "platform")
            "${resources.getString(R.string.games_for)} ${cms.name}"
        else
            "${resources.getString(R.string.str_games)} ${cms.name}"

        val notificationSubtitle =
            if (cms.type == "platform")
                ("${resources.getString(R.string.check_games_for)} ${cms.name} ${resources.getString(R.string.and_much_more)}")
            else
                ("${resources.getString(R.string.check_games)} ${cms.name} ${resources.getString(R.string.and_much_more)}")


        // The later setChannelId call replaces the channel id given to the constructor, so the
        // notification goes to "applay_channel_01".
        val builder = NotificationCompat.Builder(this, "NotificationService")
            .setSmallIcon(R.drawable.ic_base_louncher)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setContentTitle(notificationTitle)
            .setContentText(notificationSubtitle)
            .setChannelId("applay_channel_01")
            .setColor(resources.getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setSound(notificationSound)
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // addFlags ORs onto the flags already set, so the final intent carries NEW_TASK,
        // CLEAR_TASK and SINGLE_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(this, uniqueCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        // Add as notification
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating one that already exists keeps the user's
        // settings, so this runs on every post.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                "applay_channel_01",
                "applay_channel_01",
                NotificationManager.IMPORTANCE_DEFAULT)

            manager.createNotificationChannel(channel)
        }

        // The fixed id 1 makes each such notification replace the previous one with that id.
        manager.notify(1, builder.build())
    }

    /**
     * Generic text notification used as the fallback once the fetch retries run out.
     */
    fun showNotification(context : Context = this) {

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationTitle = context.resources.getString(R.string.notfTitle)
        val notificationSubtitle = context.resources.getString(R.string.notSubtitle)

        val uniqueCode = (System.currentTimeMillis() and 0xfffffff).toInt()

        val builder = NotificationCompat.Builder(context, "NotificationService")
            .setSmallIcon(R.drawable.ic_base_louncher)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setContentTitle(notificationTitle)
            .setContentText(notificationSubtitle)
            .setChannelId("applay_channel_01")
            .setColor(context.resources.getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setSound(notificationSound)
        val intent = Intent(context, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(context, uniqueCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        // Add as notification
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                "applay_channel_01",
                "applay_channel_01",
                NotificationManager.IMPORTANCE_DEFAULT)

            manager.createNotificationChannel(channel)
        }

        manager.notify(1, builder.build())
    }

    /**
     * Posts a news item, either immediately without an image or later through Picasso with one.
     */
    fun showNotification(newsItemDetail: News,
                         context : Context = this) {

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationTitle = newsItemDetail.title
        // Takes at most 140 characters: a 50-character description maps to 0..49 and is kept
        // whole, a 300-character one to 0..139; an empty one maps to 0..-1 and gives "".
        val notificationSubtitle = newsItemDetail.description.substring(
            0..if (newsItemDetail.description.length < 140)
                newsItemDetail.description.length-1 else 139
        )

        val uniqueCode = (System.currentTimeMillis() and 0xfffffff).toInt()

        // The expanded view gets the full description, while the collapsed text uses the shortened
        // subtitle.
        val remoteView = RemoteViews(context.packageName, R.layout.remote_view_notification)
        // Put title and decription to remoteView
        remoteView.setTextViewText(R.id.remoteview_notification_headline,
            newsItemDetail.title)
        remoteView.setTextViewText(R.id.remoteview_notification_short_message,
            newsItemDetail.description)

        val builder = NotificationCompat.Builder(context, "NotificationService")
            .setSmallIcon(R.drawable.ic_base_louncher)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setContentTitle(notificationTitle)
            .setContentText(notificationSubtitle)
            .setChannelId("applay_channel_01")
            .setColor(context.resources.getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setCustomBigContentView(remoteView)
            .setSound(notificationSound)

        val intent = Intent(context, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // These extras tell HomeActivity that it was opened from a news notification and whether
        // the item is from the BR list.
        intent.putExtra("itNewsNotification", true)
        intent.putExtra("itNewsNotificationBR", newsItemDetail.isBrNews)
        // From API 31 (the app targets 34) a PendingIntent must say whether it is mutable.
        val pendingIntent = PendingIntent.getActivity(context, uniqueCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        // Add as notification
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                "applay_channel_01",
                "applay_channel_01",
                NotificationManager.IMPORTANCE_DEFAULT)

            manager.createNotificationChannel(channel)
        }

        // Built before the image is known, so the Picasso path posts this same object once it
        // fills the icon view.
        val notification = builder.build()
        // Check if image is not null or blank
        if (!newsItemDetail.image.isNullOrBlank())
        {
            // Picasso's into() has to be called on the main thread, so the load is posted to the
            // main looper. The text is already on the RemoteViews, so the notification Picasso
            // posts carries it.
            val handler = Handler(Looper.getMainLooper())

            handler.post {
                // Show image on the notification cover
                showImageNotification(newsItemDetail,
                    uniqueCode,
                    notification,
                    remoteView,
                    context)
            }
        } else {

            // Uses uniqueCode rather than 1, so news notifications do not replace each other.
            manager.notify(uniqueCode, notification)
        }
    }


    /**
     * Each call builds a new Picasso whose listener reloads the image on failure, up to eight
     * times while retriesPicasso is at most maxRetriesPicasso.
     */
    fun showImageNotification(newsItemDetail: News,
                               uniqueCode: Int,
                               notification: Notification,
                               remoteViews: RemoteViews,
                               context : Context = this) {

        // Load image from remote url
        val picasso = Picasso.Builder(context)
            .listener { _, _, exception ->

                if (exception != null)
                    Log.e(TAG, exception.message, exception)

                if (retriesPicasso <= maxRetriesPicasso)
                {
                    retriesPicasso++
                    showImageNotification(newsItemDetail,
                        uniqueCode,
                        notification,
                        remoteViews,
                        context)
                } else
                    retriesPicasso = 0

            }
            .build()

        Log.i(TAG, "Image URL : ${newsItemDetail.image!!}")

        // The non-null assertion relies on the caller posting this only after checking that image
        // is not blank; into posts the notification under uniqueCode once the bitmap is set.
        picasso.load(newsItemDetail.image!!)
            .into(remoteViews,
                R.id.remoteview_notification_icon,
                uniqueCode, notification,
                "applay_channel_01")
    }
}
