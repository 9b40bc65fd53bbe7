/*
 * Hosts the TV interface. The activity turns launcher-shortcut intents into a service id held in
 * openServiceState. TvAppNav watches that state and calls openService, which maps the id to a
 * navigation route, an external app launch or a toast. TvAppNav also polls TvUrlPush every ten
 * seconds and shows any pushed URL on the "web" route. That route's address and title travel
 * through the shared PendingWebView fields, which openHelp and the poller set just before
 * navigating; TvServiceScreen picks the screen drawn for a given service id.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.TvUrlPush
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.shortcut.Shortcuts
import com.rennono.nasagant.ui.offline.OfflineCacheScreen
import com.rennono.nasagant.ui.push.PushMessageScreen
import com.rennono.nasagant.ui.push.ReminderPlanScreen
import com.rennono.nasagant.ui.share.ComingSoonScreen
import com.rennono.nasagant.ui.share.DeviceInfoScreen
import com.rennono.nasagant.ui.share.FileShareInfoScreen
import com.rennono.nasagant.ui.share.PublicIpScreen
import com.rennono.nasagant.ui.theme.NasagantTheme
import com.rennono.nasagant.ui.tv.TvNaviLinksScreen
import com.rennono.nasagant.ui.tv.tvAccent
import com.rennono.nasagant.ui.tv.tvBg
import com.rennono.nasagant.ui.web.PendingWebView
import com.rennono.nasagant.ui.web.WebViewPage
import kotlinx.coroutines.delay

private const val JELLYFIN_TV_PACKAGE = "org.jellyfin.androidtv"

/**
 * Ids that openService routes to "service/{id}" when no earlier branch in its when claims them; 2,
 * 14, 23 and 30 are in the set but are caught earlier.
 */
private val TV_SERVICE_IDS = setOf(1, 2, 3, 4, 5, 6, 7, 10, 14, 16, 18, 21, 23, 24, 25, 26, 27, 28, 30, 31, 32)

/**
 * Turns the empty preference into null, so callers only need a null check to tell whether a web
 * address is configured.
 */
internal fun jellyfinWebUrl(context: Context): String? =
    Prefs.jellyfinUrl(context).ifEmpty { null }

/** 启动页：显示 TV 首页，并把桌面快捷方式的 intent 转成要打开的服务 id。 */
class MainActivity : ComponentActivity() {
    /**
     * -1 means no pending shortcut; any value of 0 or more is a service id waiting for TvAppNav to
     * open.
     */
    private val openServiceState = mutableIntStateOf(-1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles the intent of a cold start; later intents arrive through onNewIntent while the
        // activity is reused.
        openShortcut(intent)
        setContent {
            NasagantTheme(forceDark = true) {
                TvAppNav(openServiceState)
                // Back to -1 once TvAppNav has taken the id, so the same shortcut opens it again.
                LaunchedEffect(openServiceState.intValue) { openServiceState.intValue = -1 }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openShortcut(intent)
    }

    /** 快捷方式与服务同名（如「沙龙」），按名称找到服务 id。 */
    private fun openShortcut(intent: Intent?) {
        val target = Shortcuts.targetFromIntent(intent) ?: return
        val label = Shortcuts.OPTIONS.first { it.target == target }.label
        Services.LIST.firstOrNull { it.label == label }?.let { openServiceState.intValue = it.id }
    }
}

@Composable
fun TvAppNav(openServiceState: State<Int>) {
    val nav = rememberNavController()
    val context = LocalContext.current

    // Keyed on the id, so writing a new id restarts the effect; the reset to -1 in MainActivity
    // also restarts it, and the svc >= 0 check turns that run into a no-op.
    LaunchedEffect(openServiceState.value) {
        val svc = openServiceState.value
        // 12 is not in TV_SERVICE_IDS but is still accepted here, so a shortcut can reach
        // settings; ids outside both are ignored rather than shown as the unsupported toast.
        if (svc >= 0 && (TV_SERVICE_IDS + 12).contains(svc)) {
            openService(context, nav, svc)
        }
    }

    // 每 10 秒轮询一次手机推送的网址
    LaunchedEffect(Unit) {
        // The first poll runs ten seconds after TvAppNav enters composition, then every ten
        // seconds for as long as the composition is alive.
        delay(10_000)
        while (true) {
            TvUrlPush.pollLatest(context)?.let { url ->
                Toast.makeText(context, "收到手机推送的网址", Toast.LENGTH_SHORT).show()
                // "web" is navigated with launchSingleTop, which would keep the existing entry;
                // popping it first makes a new entry that reads the freshly set PendingWebView
                // values.
                if (nav.currentDestination?.route == "web") nav.popBackStack()
                // Set before navigateTo, because the web route takes its URL and title from these
                // shared fields.
                PendingWebView.url = url
                PendingWebView.title = "手机推送"
                navigateTo(nav, "web")
            }
            delay(10_000)
        }
    }

    // Every route string here must match the strings passed to navigateTo elsewhere;
    // "service/{id}" is the one route that carries an argument.
    NavHost(navController = nav, startDestination = "home") {
        composable("home") { homeScreen(nav, context, it) }
        composable("mine") { mineScreen(nav, context, it) }
        composable("feedback") { feedbackScreen(nav, it) }
        composable("qrlogin") { qrloginScreen(nav, it) }
        composable("settings") { settingsScreen(nav, it) }
        composable("files") { filesScreen(nav, it) }
        composable("mediafeed") { mediafeedScreen(nav, it) }
        composable("more") { moreScreen(nav, context, it) }
        composable("jellyfin") { jellyfinScreen(context, nav, it) }
        composable("service/{id}") { serviceScreen(nav, it) }
        composable("web") { webScreen(nav, it) }
        composable("miniGames") { miniGamesScreen(nav, it) }
        composable("snake") { snakeScreen(nav, it) }
        composable("spider") { spiderScreen(nav, it) }
    }
}

// 各路由的页面：Tv*Route 以 AnimatedContentScope 为接收者调用，*Destination 经 NavDestinationBuilder 调用。
@Composable
private fun AnimatedContentScope.homeScreen(nav: NavHostController, context: Context, entry: NavBackStackEntry) =
    with(TvHomeRoute(nav, context)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.mineScreen(nav: NavHostController, context: Context, entry: NavBackStackEntry) =
    TvMineDestination(nav, context)(this, entry)

@Composable
private fun AnimatedContentScope.feedbackScreen(nav: NavHostController, entry: NavBackStackEntry) =
    FeedbackDestination(nav)(this, entry)

@Composable
private fun AnimatedContentScope.qrloginScreen(nav: NavHostController, entry: NavBackStackEntry) =
    TvQrLoginDestination(nav)(this, entry)

@Composable
private fun AnimatedContentScope.settingsScreen(nav: NavHostController, entry: NavBackStackEntry) =
    TvSettingsDestination(nav)(this, entry)

@Composable
private fun AnimatedContentScope.filesScreen(nav: NavHostController, entry: NavBackStackEntry) =
    TvFileBrowserDestination(nav)(this, entry)

@Composable
private fun AnimatedContentScope.mediafeedScreen(nav: NavHostController, entry: NavBackStackEntry) =
    TvMediaFeedDestination(nav)(this, entry)

@Composable
private fun AnimatedContentScope.moreScreen(nav: NavHostController, context: Context, entry: NavBackStackEntry) =
    TvMoreDestination(nav, context)(this, entry)

@Composable
private fun AnimatedContentScope.jellyfinScreen(context: Context, nav: NavHostController, entry: NavBackStackEntry) =
    TvJellyfinDestination(context, nav)(this, entry)

@Composable
private fun AnimatedContentScope.serviceScreen(nav: NavHostController, entry: NavBackStackEntry) =
    with(TvServiceRoute(nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.webScreen(nav: NavHostController, entry: NavBackStackEntry) =
    with(TvWebRoute(nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.miniGamesScreen(nav: NavHostController, entry: NavBackStackEntry) =
    with(TvMiniGamesRoute(nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.snakeScreen(nav: NavHostController, entry: NavBackStackEntry) =
    with(TvSnakeRoute(nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.spiderScreen(nav: NavHostController, entry: NavBackStackEntry) =
    with(TvSpiderRoute(nav)) { invoke(entry) }

/**
 * launchSingleTop keeps a second copy of a route off the top of the stack when the same
 * destination is requested again, for example by a repeated shortcut.
 */
internal fun navigateTo(nav: NavHostController, route: String) {
    nav.navigate(route) { launchSingleTop = true }
}

/**
 * Branch order matters: 12, 2, 14, 23 and 30 are tested before the set check, so id 2 opens
 * "files", not "service/2", while id 7 falls through to "service/7". An id such as 8, found in
 * neither, only shows the short toast.
 */
internal fun openService(context: Context, nav: NavHostController, id: Int) {
    when {
        id == 12 -> navigateTo(nav, "settings")
        id == 2 -> navigateTo(nav, "files")
        id == 14 -> {
            // Launching the installed TV app is preferred; the in-app "jellyfin" route is used
            // only when that app is missing and a web address is saved, otherwise a long toast
            // asks the user to do one of the two.
            val launch = context.packageManager.getLaunchIntentForPackage(JELLYFIN_TV_PACKAGE)
            if (launch != null) {
                context.startActivity(launch)
            } else if (jellyfinWebUrl(context) != null) {
                navigateTo(nav, "jellyfin")
            } else {
                Toast.makeText(
                    context,
                    "请先安装Jellyfin TV版或在设置中填写JellyFin地址",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        id == 23 -> navigateTo(nav, "miniGames")
        id == 30 -> navigateTo(nav, "mediafeed")
        id in TV_SERVICE_IDS -> navigateTo(nav, "service/$id")
        else -> Toast.makeText(context, "TV版暂不支持该功能", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same hand-off as the push poller: fill PendingWebView, then navigate to "web".
 */
internal fun openHelp(nav: NavHostController, url: String, title: String) {
    PendingWebView.url = url
    PendingWebView.title = title
    navigateTo(nav, "web")
}

@Composable
internal fun TvServiceScreen(
    serviceId: Int,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onLink: (String, String) -> Unit
) {
    val context = LocalContext.current
    // An unknown id gives an empty label, which then appears as the title of whichever fallback
    // screen is chosen.
    val label = Services.byId(serviceId)?.label ?: ""
    when (serviceId) {
        1 -> FileShareInfoScreen(onBack)
        10 -> DeviceInfoScreen(onBack)
        18 -> ReminderPlanScreen(onBack)
        21 -> {
            // The timestamp makes the query string differ on every composition that builds it.
            val url = "/debug?radom=${System.currentTimeMillis()}"
            NasWebScreen(url, label, false, onBack, onOpenSettings, onLink)
        }
        24 -> PushMessageScreen(onBack, onLink)
        4 -> PublicIpScreen(onBack)
        5 -> TvNaviLinksScreen(onBack) { url, title -> onLink(url, title) }
        6 -> TvClubScreen(onBack)
        7 -> NasWebScreen("/speedtest", label, false, onBack, onOpenSettings, onLink)
        31 -> OtStatsScreen(onBack, showBar = true)
        32 -> OfflineCacheScreen(onBack)
        else -> {
            // Services not handled above are opened as a web page built from the saved server URL;
            // when Services.targetUrl gives null, a placeholder screen takes their place.
            val url = Services.targetUrl(serviceId, Prefs.serverUrl(context))
            if (url != null) {
                WebViewPage(label, url, true, onBack)
            } else {
                ComingSoonScreen(label, "「$label」将在下一轮版本提供", true, onBack)
            }
        }
    }
}

@Composable
private fun TvClubScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null until the effect has the user code, so the first frames show a spinner instead of a
    // page with an incomplete URL.
    var url by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val code = UniqueCode.ensureCode(context)
        // The current time in the query makes each opening request a distinct URL; the effect runs
        // once per entry into this screen.
        url = "http://portal.example/club/?user=$code&_t=${System.currentTimeMillis()}"
    }
    val loaded = url
    if (loaded == null) {
        Box(Modifier.fillMaxSize().background(tvBg), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = tvAccent)
        }
    } else {
        WebViewPage("沙龙", loaded, true, onBack)
    }
}
