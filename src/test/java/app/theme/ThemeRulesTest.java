/*
 * Covers theme parsing from XML strings, the visible-theme list, update detection from stored
 * preferences, and download retries. Retries are counted by a local HTTP server that
 * ThemeManager.server is pointed at. The parser test runs alone, while every other test calls
 * start first.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivofen.dalitouch.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/** The theme parser, the visible themes, the download retries and the update rule. */
public class ThemeRulesTest extends AppTestBase {

    static ArrayList<Theme> parse(String xml) throws Exception {
        return new ThemeXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserReadsVersionOneWithFlagsAndLayouts() throws Exception {
        // Of the flag values YES, 0, true and on, only 0 is expected to read as unset.
        ArrayList<Theme> themes = parse("<themes version=\"1\"><theme id=\"5\"><name>A</name>"
                + "<description>d</description><modifyTime>90</modifyTime><useNameAsTitle active=\"YES\"/>"
                + "<enableLayouts active=\"0\"/><enableDemoMode active=\"true\"/><sharedTheme shared=\"on\"/>"
                + "<layout id=\"7\"><width>4</width><height>3</height></layout></theme>"
                + "<theme id=\"x\"><name>B</name></theme></themes>");
        assertEquals(2, themes.size());
        Theme a = themes.get(0);
        assertEquals(5, a.themeId);
        assertEquals("A", a.name);
        // modifyTime is in seconds, so 90 becomes a Date of 90000 ms.
        assertEquals(new Date(90000), a.timestamp);
        assertTrue(a.useNameAsTitle && !a.enableLayouts && a.enableDemoMode && a.shared);
        assertEquals(7, a.layouts.get(0).layoutId);
        assertEquals(4, a.layouts.get(0).width);
        assertEquals(3, a.layouts.get(0).height);
        // A non-numeric id is expected to parse as 0 with the theme still kept.
        assertEquals(0, themes.get(1).themeId);
        // indentation after an element's end leaves its value as it was
        Theme indented = parse("<themes version=\"1\">\n <theme id=\"5\">\n  <name>A</name>\n"
                + "  <modifyTime>90</modifyTime>\n  <layout id=\"7\">\n   <width>4</width>\n  </layout>\n"
                + " </theme>\n</themes>\n").get(0);
        assertEquals("A", indented.name);
        assertEquals(new Date(90000), indented.timestamp);
        assertEquals(4, indented.layouts.get(0).width);

        // Only version 1 lists are read; version 2 and a missing themes root both give an empty
        // list.
        assertTrue(parse("<themes version=\"2\"><theme id=\"1\"/></themes>").isEmpty());
        assertTrue(parse("<theme id=\"1\"/>").isEmpty());
        // A truncated document still yields the themes completed before the cut.
        assertEquals(1, parse("<themes version=\"1\"><theme id=\"1\"><name>A</name></theme><theme").size());
    }

    @Test
    public void visibleThemesHideSharedOnesWhenLoggedInAndKeepTheCurrent() {
        start(false);
        ThemeManager manager = ThemeManager.instance;
        Theme shared = new Theme(1);
        shared.shared = true;
        Theme own = new Theme(2);
        manager.themes = new ArrayList<>();
        manager.themes.add(shared);
        manager.themes.add(own);
        manager.currentTheme = new Theme(9);
        // Logged out, shared themes stay, and the current theme 9, absent from the list, is added
        // at the front, making three.
        assertEquals(3, manager.getVisibleThemes().size());
        assertEquals(9, manager.getVisibleThemes().get(0).themeId);
        // logged out, the list is themes itself, so the current theme was put into it
        assertEquals(3, manager.themes.size());
        // Drops the inserted theme 9, leaving shared and own.
        manager.themes.remove(0);

        // Stored credentials count as logged in, which hides shared themes.
        PrefsHelper.putStringPref("themeAccount", "demo");
        PrefsHelper.putStringPref("themePassword", "demo123");
        manager.currentTheme = new Theme(2);
        manager.currentTheme.state = 3;
        ArrayList<Theme> visible = manager.getVisibleThemes();
        assertEquals(1, visible.size());
        // The current theme is not added when a listed theme has its id; that theme is expected to
        // take over its state 3 instead.
        assertEquals(3, own.state);
    }

    @Test
    public void updateIsAvailableForTheStoredThemeWhenNewerOrFailed() {
        start(false);
        Theme theme = new Theme(4);
        // With no stored themeId, this theme is not the installed one, so no update is offered.
        assertFalse(theme.isUpdateAvailable());
        PrefsHelper.putIntPref("themeId", 4);
        activity.getPreferences(0).edit().putLong("themeTimestamp", 1000).commit();
        // themeTimestamp is in seconds: 1000 s is 1000 * 1000 ms, so an equal time gives no update
        // and one second later gives one.
        theme.timestamp = new Date(1000 * 1000);
        assertFalse(theme.isUpdateAvailable());
        theme.timestamp = new Date(1001 * 1000);
        assertTrue(theme.isUpdateAvailable());
        theme.timestamp = new Date(0);
        // State 3, which the failed install below also leaves, counts as an update even with an
        // older timestamp.
        theme.state = 3;
        assertTrue(theme.isUpdateAvailable());
    }

    /** A server that answers every request with status and counts them. */
    AtomicInteger serve(int status) throws Exception {
        AtomicInteger count = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the server URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            count.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        ThemeManager.server = "http://127.0.0.1:" + http.getAddress().getPort();
        return count;
    }

    @Test
    public void listAndLayoutsAreTriedThreeTimesButNotFoundOnce() throws Exception {
        start(false);
        Theme theme = new Theme(3);
        theme.layouts.add(new Theme.ThemeLayout(6));
        AtomicInteger failing = serve(500);
        ThemeManager.instance.fetchThemes(null, 1);
        // A 500 makes the list fetch try three times.
        assertEquals(3, failing.get());
        // as the themes screen starts an install
        new GattRunnable(ThemeManager.instance, theme, null, 1).run();
        // Three more requests, since the install's one layout is also tried three times.
        assertEquals(6, failing.get());
        assertEquals(3, theme.state);

        AtomicInteger missing = serve(404);
        ThemeManager.instance.fetchThemes(null, 1);
        ThemeManager.instance.downloadLayout(theme, 0, null, 1);
        // A 404 is tried once each, so the list and the layout make two requests.
        assertEquals(2, missing.get());
    }
}
