/*
 * Decides whether the device is filtering ads, and keeps the verdict for sixty seconds in static
 * fields that every caller of the singleton shares. detect2 runs the checks in a fixed order and
 * returns the first hit. The order is: a private DNS hostname not on the pass-through list, a
 * private DNS hostname matching the blocker table, then a VPN whose DNS already fails the ad-host
 * probe. After those come app or private DNS matches that count only when the same probe reports
 * blocking, and last a sinkhole answer on its own. The network and app checks read state through
 * Android system services, and the probe resolves names with InetAddress. Each check catches its
 * own exceptions and yields null or a not-blocked result, so a failure moves on to the next tier.
 */
package com.lorderel.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

/**
 * AdBlock Detector.
 *
 * Detection strategy:
 *  1. Cache (60s TTL).
 *  2. STRICT private DNS     — non-blocking list + known-blocker match
 *  3. Known-blocker private DNS — any present → block
 *  4. Local VPN + DNS confirmation (NXDOMAIN/sinkhole)
 *  5. DNS behavioral (NXDOMAIN / sinkhole)
 *  6. Patterns requiring DNS confirmation (medium private DNS / installed apps)
 *  7. VPN + installed ad app
 *  8. DNS sinkhole last-ditch
 */
public final class AdBlockDetector {

    /**
     * The private constructor leaves this as the only instance, but the cache lives in static
     * fields rather than in the instance.
     */
    public static final AdBlockDetector INSTANCE = new AdBlockDetector();
    private AdBlockDetector() {}

    /**
     * Immutable verdict handed to callers. A negative verdict built here has both strings null. A
     * positive one carries a table label, a fixed text or the raw private DNS hostname, and
     * detectionMethod names the tier that matched.
     */
    public static final class DetectionResult {
        private final boolean detected;
        private final String  blockerName;
        private final String  detectionMethod;
        public DetectionResult(boolean detected, String blockerName, String detectionMethod) {
            this.detected = detected;
            this.blockerName = blockerName;
            this.detectionMethod = detectionMethod;
        }
        public boolean isDetected() { return detected; }
        public String  getBlockerName() { return blockerName; }
        public String  getDetectionMethod() { return detectionMethod; }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DetectionResult)) return false;
            DetectionResult d = (DetectionResult) o;
            return detected == d.detected
                && Objects.equals(blockerName, d.blockerName)
                && Objects.equals(detectionMethod, d.detectionMethod);
        }
        /**
         * Computes ((detected*31 + name)*31 + method), using 0 for a null string, which matches
         * equals comparing both strings with Objects.equals.
         */
        @Override public int hashCode() {
            int h = Boolean.hashCode(detected) * 31;
            h = (h + (blockerName == null ? 0 : blockerName.hashCode())) * 31;
            return h + (detectionMethod == null ? 0 : detectionMethod.hashCode());
        }
        @Override public String toString() {
            return "DetectionResult(detected=" + detected
                + ", blockerName=" + blockerName
                + ", detectionMethod=" + detectionMethod + ")";
        }
    }

    /**
     * Lifetime of a cached verdict in milliseconds. A result stored at t=1000 is returned up to
     * t=60999 and recomputed from t=61000.
     */
    private static final long CACHE_MS = 60_000L;
    /**
     * Volatile so a verdict written on one thread is seen by others; null means nothing is cached.
     */
    private static volatile DetectionResult cachedResult = null;
    private static volatile long cacheTimestamp = 0L;

    /**
     * Stores r with the current time and returns r, so each tier can end with return
     * cacheResult(...). Negative verdicts are stored the same way as positive ones.
     */
    private final DetectionResult cacheResult(DetectionResult r) {
        cachedResult   = r;
        cacheTimestamp = System.currentTimeMillis();
        return r;
    }

    // ── Pattern tables ──
    private static final Pair<String, String>[] blockerDnsHosts = new Pair[]{
        new Pair<>("adguard-dns.com",        "AdGuard DNS"),
        new Pair<>("blokada.org",            "Blokada DNS"),
        new Pair<>("pi.hole",                "Pi-hole"),
        new Pair<>("pihole",                 "Pi-hole"),
        new Pair<>("ahadns.net",             "AhaDNS"),
        new Pair<>("blitz.ahadns.com",       "AhaDNS Blitz"),
        new Pair<>("alternate-dns.com",      "Alternate DNS"),
        new Pair<>("noads.libredns.gr",      "LibreDNS (noads)"),
        new Pair<>("adblock.dns.dnswarden",  "DNSWarden (adblock)"),
        new Pair<>("adblock.dns.mullvad",    "Mullvad Adblock DNS"),
        new Pair<>("extended.dns.mullvad",   "Mullvad Extended DNS"),
        new Pair<>("family.dns.mullvad",     "Mullvad Family DNS"),
        new Pair<>("all.dns.mullvad",        "Mullvad Full-block DNS"),
        new Pair<>("dns.bebasid.com",        "BebasDNS"),
        new Pair<>("oisd.dns.bebasid.com",   "BebasDNS OISD"),
        new Pair<>("hagezi.dns.bebasid.com", "BebasDNS Hagezi"),
        new Pair<>("p2.freedns.controld.com","ControlD (p2 Ads)"),
    };

    /**
     * Host substrings that the strict check searches after blockerDnsHosts. In tier 2 a match here
     * counts only when the DNS probe also reports blocking.
     */
    private static final Pair<String, String>[] strictDnsHosts = new Pair[]{
        new Pair<>("nextdns.io",      "NextDNS"),
        new Pair<>("freedns.controld.com", "ControlD"),
        new Pair<>("controld.com",    "Control D"),
        new Pair<>("rethinkdns.com",  "RethinkDNS"),
        new Pair<>("blocky",          "Blocky DNS"),
    };

    /**
     * Read only by checkLocalVpn, which scans this table first, so its label wins over the other
     * tables.
     */
    private static final Pair<String, String>[] vpnBlockerApps = new Pair[]{
        new Pair<>("com.betafish.adblockplusvpn", "AdBlock VPN"),
    };

    /**
     * A package here is not enough on its own: detect2 uses a hit only together with a blocked DNS
     * probe. checkLocalVpn also scans this table for its label.
     */
    private static final Pair<String, String>[] blockerApps = new Pair[]{
        new Pair<>("com.adguard.android",               "AdGuard"),
        new Pair<>("org.adaway",                        "AdAway"),
        new Pair<>("org.blokada.alarm",                 "Blokada"),
        new Pair<>("org.blokada.origin.alarm",          "Blokada"),
        new Pair<>("org.blokada.sex",                   "Blokada 6"),
        new Pair<>("org.blokada.family",                "Blokada Family"),
        new Pair<>("com.adlock",                        "AdLock"),
        new Pair<>("eu.faircode.netguard",              "NetGuard"),
        new Pair<>("org.jak_linux.dns66",               "DNS66"),
        new Pair<>("com.julian_klode.dns66",            "DNS66"),
        new Pair<>("com.celzero.bravedns",              "RethinkDNS"),
        new Pair<>("com.rethinkdns.lite",               "RethinkDNS"),
        new Pair<>("pan.alexander.tordnscrypt",         "InviZible Pro"),
        new Pair<>("pan.alexander.tordnscrypt.stable",  "InviZible Pro"),
        new Pair<>("dnsfilter.android",                 "personalDNSfilter"),
        new Pair<>("com.protectstar.dnschanger",        "DNS Changer (ProtectStar)"),
        new Pair<>("com.frostnerd.smokescreen",         "Nebulo DNS"),
        new Pair<>("com.frostnerd.dnschanger",          "DNS Changer"),
        new Pair<>("com.burakgon.dnschanger",           "DNS Changer"),
    };

    /**
     * Scanned by checkVpnWithAdApp when the network has VPN transport. Some packages also appear
     * in blockerApps, so the label reported depends on which table is scanned first.
     */
    private static final Pair<String, String>[] vpnAdApps = new Pair[]{
        new Pair<>("com.adguard.android",      "AdGuard"),
        new Pair<>("com.adguard.vpn",          "AdGuard VPN"),
        new Pair<>("org.blokada.alarm",        "Blokada"),
        new Pair<>("org.blokada.sex",          "Blokada 6"),
        new Pair<>("com.betafish.adblockplusvpn", "AdBlock VPN"),
    };

    /**
     * Domains expected to resolve on any working network. At least two of these three must resolve
     * before checkDnsBehavior trusts its ad-host lookup.
     */
    private static final String[] referenceDomains = new String[]{
        "google.com", "example.com", "apple.com"
    };

    /**
     * Substrings that mark a private DNS hostname as pass-through. Matching uses contains, so
     * "x.unfiltered.example" counts as non-blocking.
     */
    private static final String[] nonBlockingDnsHosts = new String[]{
        "unfiltered",
        "one.one.one.one", "1dot1dot1dot1",
        "dns.google", "dns64.dns.google",
        "dns.quad9.net", "dns11.quad9.net",
        "dns.sb", "dot.sb",
        "base.dns.mullvad.net", "dns.mullvad.net",
        "cleanbrowsing",
        "dot.libredns.gr",
        "uncensored.dns.dnswarden",
    };

    // ── Helpers ──
    private final DetectionResult checkApps(Context context, Pair<String, String>[] map, boolean strict) {
        // Returns the first entry, in table order, whose package is installed, or null if none is.
        PackageManager pm = context.getPackageManager();
        for (Pair<String, String> e : map) {
            String pkg = e.getFirst();
            String name = e.getSecond();
            try {
                // NameNotFoundException is the normal "not installed" signal here.
                pm.getPackageInfo(pkg, 0);
                return new DetectionResult(true, name, "Installed App");
            } catch (PackageManager.NameNotFoundException nf) {
                // not installed; try next
            } catch (Exception ex) {
                // Any other failure is logged, and that package is skipped instead of ending the
                // scan.
                Log.e("HDFLIX/AdBlock", "checkApps[" + pkg + "] failed: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Reports a local VPN blocker only when the active network is a VPN and the DNS probe confirms
     * blocking. The app scan that follows only picks the label; it never decides detection.
     */
    private final DetectionResult checkLocalVpn(Context context) {
        try {
            Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
            if (cm == null) return null;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return null;

            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return null;
            boolean hasTransportVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            boolean lacksNotVpnCapability = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            // A network counts as a VPN if it has VPN transport, or if it lacks the NOT_VPN
            // capability.
            boolean isVpn = hasTransportVpn || lacksNotVpnCapability;
            if (!isVpn) return null;

            // Runs the blocking name lookups on every VPN match, whether or not detect2 judged the
            // network available. A "reference_failed", "resolved_normally" or "exception" result
            // ends the check with null.
            DnsResult dns = checkDnsBehavior();
            if (!dns.isBlocked()) {
                return null;
            }

            PackageManager pm = context.getPackageManager();
            // Joins the tables in this order. With two matching packages installed, the
            // vpnBlockerApps entry wins, then blockerApps, then vpnAdApps. Duplicates across
            // tables do no harm because the loop stops at the first installed package.
            Pair<String, String>[] allAds = ArraysKt.plus(ArraysKt.plus(vpnBlockerApps, blockerApps), vpnAdApps);
            Pair<String, String> matched = null;
            for (Pair<String, String> e : allAds) {
                String pkg = e.getFirst();
                try {
                    pm.getPackageInfo(pkg, 0);
                    matched = e; break;
                } catch (Exception ex) { /* next */ }
            }
            String detail = (matched != null) ? matched.getSecond() : null;
            // If no listed package is installed, a fixed label is used, and detection still
            // succeeds.
            if (detail == null) {
                detail = "مانع إعلانات (VPN محلّي)";
            }
            return new DetectionResult(true, detail, "Local VPN + DNS");
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "checkLocalVpn failed: " + e.getMessage());
            return null;
        }
    }

    private final DetectionResult checkPrivateDns(Context context, Pair<String, String>[] map, boolean strict) {
        // LinkProperties.getPrivateDnsServerName exists only from API 28, so older devices never
        // match in this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try {
            Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
            if (cm == null) return null;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return null;
            LinkProperties lp = cm.getLinkProperties(activeNetwork);
            if (lp == null) return null;
            String hostname = lp.getPrivateDnsServerName();
            // A null or empty name means private DNS is off or automatic, so there is no hostname
            // to match.
            if (hostname == null || hostname.length() == 0) return null;
            String h = hostname.toLowerCase(Locale.ROOT);
            // A hostname containing "unfiltered" is rejected before the table scan, even if it
            // also contains a table key.
            if (h.contains("unfiltered")) return null;
            Pair<String, String> matched = null;
            // Lowercase substring match; the first entry in table order wins when a hostname
            // contains several keys.
            for (Pair<String, String> e : map) {
                if (h.contains(e.getFirst())) {
                    matched = e; break;
                }
            }
            if (matched != null) {
                return new DetectionResult(true, matched.getSecond(), "Private DNS");
            }
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "checkPrivateDns failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Treats any specific private DNS hostname as a blocker unless it contains a pass-through
     * substring; the tables only improve the label. For "My.Filter.example", no list matches, so
     * the result is detected with "My.Filter.example", in its original case, as the label.
     */
    private final DetectionResult checkStrictPrivateDns(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try {
            Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
            if (cm == null) return null;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return null;
            LinkProperties lp = cm.getLinkProperties(activeNetwork);
            if (lp == null) return null;

            String dnsServerName = lp.getPrivateDnsServerName();
            if (dnsServerName == null || dnsServerName.length() == 0) {
                // private DNS is off or opportunistic: not blocking
                return null;
            }

            String hostLower = dnsServerName.toLowerCase(Locale.ROOT);
            String matchedNonBlocking = null;
            // The pass-through check runs first, so a hostname matching both this list and a
            // blocker key returns null here.
            for (String h : nonBlockingDnsHosts) {
                if (hostLower.contains(h)) {
                    matchedNonBlocking = h; break;
                }
            }
            if (matchedNonBlocking != null) {
                return null;
            }

            Pair<String, String> knownBlocker = null;
            // Searches the blocker table before the strict table, and takes the label of the first
            // key found.
            for (Pair<String, String> e : ArraysKt.plus(blockerDnsHosts, strictDnsHosts)) {
                if (hostLower.contains(e.getFirst())) {
                    knownBlocker = e; break;
                }
            }
            String label = (knownBlocker != null) ? knownBlocker.getSecond() : null;
            if (label == null) {
                label = dnsServerName;
            }
            return new DetectionResult(true, label, "Private DNS (strict)");
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "checkStrictPrivateDns failed: " + e.getMessage());
            return null;
        }
    }

    private final DetectionResult checkVpnWithAdApp(Context context) {
        try {
            Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
            if (cm == null) return null;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return null;
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return null;
            // Requires VPN transport specifically. Unlike checkLocalVpn, a network that merely
            // lacks NOT_VPN does not qualify.
            boolean hasVpnTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            if (!hasVpnTransport) return null;

            PackageManager pm = context.getPackageManager();
            // Only NameNotFoundException is caught per package. Any other exception leaves the
            // loop for the outer handler, which logs it and returns null without trying the
            // remaining packages.
            for (Pair<String, String> e : vpnAdApps) {
                String pkg = e.getFirst();
                String name = e.getSecond();
                try {
                    pm.getPackageInfo(pkg, 0);
                    return new DetectionResult(true, name, "VPN + App");
                } catch (PackageManager.NameNotFoundException nf) { /* next */ }
            }
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "checkVpnWithAdApp failed: " + e.getMessage());
        }
        return null;
    }

    private final boolean isNetworkAvailable(Context context) {
        try {
            Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
            Network net = (cm != null) ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = (net != null && cm != null) ? cm.getNetworkCapabilities(net) : null;
            // Missing service, network or capabilities all give false. The INTERNET capability
            // does not require the network to have been validated as reaching the internet.
            return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "isNetworkAvailable failed: " + e.getMessage());
            return false;
        }
    }

    private final boolean resolves(String host) {
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            // Any failure, including an unknown host, gives false, so the reference count treats
            // lookup errors and NXDOMAIN alike.
            return addrs.length != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Outcome of the DNS probe. reason is a short tag: "reference_failed", "resolved_normally",
     * "nxdomain", "exception" or "sinkhole:" plus the address. isSinkhole is set only together
     * with blocked.
     */
    private static final class DnsResult {
        private final boolean blocked;
        private final boolean isSinkhole;
        private final String  blockerName;
        private final String  reason;
        public DnsResult(boolean blocked, boolean isSinkhole, String blockerName, String reason) {
            this.blocked     = blocked;
            this.isSinkhole  = isSinkhole;
            this.blockerName = blockerName;
            this.reason      = reason;
        }
        public boolean isBlocked()    { return blocked; }
        public String  getBlockerName() { return blockerName; }
        public String  getReason()    { return reason; }
        public boolean isSinkhole()   { return isSinkhole; }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DnsResult)) return false;
            DnsResult d = (DnsResult) o;
            // reason is compared with equals directly; every DnsResult built here is given a
            // non-null reason.
            return blocked == d.blocked && isSinkhole == d.isSinkhole
                && Objects.equals(blockerName, d.blockerName)
                && reason.equals(d.reason);
        }
        @Override public int hashCode() {
            int h = Boolean.hashCode(blocked);
            h = 31 * h + Boolean.hashCode(isSinkhole);
            h = 31 * h + (blockerName == null ? 0 : blockerName.hashCode());
            h = 31 * h + reason.hashCode();
            return h;
        }
        @Override public String toString() {
            return "DnsResult(blocked=" + blocked + ", isSinkhole=" + isSinkhole
                + ", blockerName=" + blockerName + ", reason=" + reason + ")";
        }
    }

    /**
     * Probes in two steps. It first checks that ordinary resolution works, then resolves a fixed
     * ad-serving host and reads a loopback or zero answer, or a failed lookup, as blocking. The
     * name lookups block the calling thread.
     */
    private final DnsResult checkDnsBehavior() {
        DnsResult result;
        int resolvedCount = 0;
        for (String d : referenceDomains) {
            if (resolves(d)) resolvedCount++;
        }
        // For example, if only "example.com" resolves, the count is 1, below 2, and the result is
        // not blocked. This keeps offline or broken DNS from being mistaken for ad blocking.
        if (resolvedCount < 2) {
            // DNS broken or offline: skip
            return new DnsResult(false, false, null, "reference_failed");
        }
        try {
            InetAddress[] addrs = InetAddress.getAllByName("pagead2.googlesyndication.com");
            for (InetAddress a : addrs) {
                String hostAddress = a.getHostAddress();
                if (hostAddress == null) continue;
                boolean isSinkhole = hostAddress.equals("0.0.0.0")
                    || hostAddress.startsWith("127.")
                    || hostAddress.equals("::")
                    || hostAddress.equals("::1");
                if (isSinkhole) {
                    return new DnsResult(true, true, "مانع إعلانات DNS",
                        "sinkhole:" + hostAddress);
                }
            }
            // Every address looked normal, so the result is not blocked.
            result = new DnsResult(false, false, null, "resolved_normally");
        } catch (UnknownHostException uhe) {
            // Reference domains resolved but the ad host did not, which is read as an NXDOMAIN
            // block. isSinkhole stays false, so detect2's last tier ignores this case.
            result = new DnsResult(true, false, "مانع إعلانات DNS", "nxdomain");
        } catch (Exception e) {
            Log.e("HDFLIX/AdBlock", "dns behavioral failed: " + e.getMessage());
            // Any other failure counts as not blocked rather than blocked.
            result = new DnsResult(false, false, null, "exception");
        }
        return result;
    }

    /**
     * With cachedResult null, the next detect2 call skips the cache and runs every tier.
     */
    public final void reset() {
        cachedResult   = null;
        cacheTimestamp = 0L;
    }

    public final DetectionResult detect2(Context context) {
        long now = System.currentTimeMillis();
        DetectionResult cached = cachedResult;
        // A cached verdict is reused even when it was negative or was produced with a different
        // Context.
        if (cached != null && (now - cacheTimestamp) < CACHE_MS) {
            return cached;
        }

        // Checked once up front. Tiers 0 to 1.5 run regardless of it; only the probe calls made
        // here in detect2 depend on it.
        boolean networkAvailable = isNetworkAvailable(context);

        // Tier 0: strict private DNS
        DetectionResult strict = checkStrictPrivateDns(context);
        // Any non-empty private DNS hostname without a pass-through substring ends detection here.
        if (strict != null) return cacheResult(strict);

        // Tier 1: known-blocker private DNS
        DetectionResult privDnsHigh = checkPrivateDns(context, blockerDnsHosts, true);
        // Reached when the strict check returned null. For example, a hostname containing both a
        // pass-through substring and a blocker key passes tier 0 but is caught here.
        if (privDnsHigh != null) return cacheResult(privDnsHigh);

        // Tier 1.5: local VPN + DNS confirmation
        DetectionResult locVpn = checkLocalVpn(context);
        if (locVpn != null) return cacheResult(locVpn);

        // The probe's verdict gates tiers 2 and 3, and stays false when the network is
        // unavailable. A blocked probe on its own does not end detection at this point.
        boolean isBlockedDetected = false;
        if (networkAvailable) {
            DnsResult dns = checkDnsBehavior();
            isBlockedDetected = dns.isBlocked();
        }

        // Tier 2: medium private DNS / known apps — only if confirmed
        DetectionResult privDnsMed = checkPrivateDns(context, strictDnsHosts, false);
        // A strict-table hostname counts only with probe confirmation. The table label is kept and
        // the method text records both signals.
        if (privDnsMed != null && isBlockedDetected) {
            return cacheResult(new DetectionResult(true, privDnsMed.getBlockerName(),
                "Private DNS + DNS Behavioral"));
        }

        // An installed blocker app without a blocked probe falls through to the next tier.
        DetectionResult appMed = checkApps(context, blockerApps, false);
        if (appMed != null) {
            if (isBlockedDetected) {
                return cacheResult(new DetectionResult(true, appMed.getBlockerName(),
                    "App + DNS Behavioral"));
            }
        }

        // Tier 3: VPN + ad app
        if (isBlockedDetected) {
            // Reached only when the probe found blocking; the VPN app's label is kept and the
            // method text is relabelled.
            DetectionResult vpnApp = checkVpnWithAdApp(context);
            if (vpnApp != null) {
                return cacheResult(new DetectionResult(true, vpnApp.getBlockerName(),
                    "VPN + App + DNS Behavioral"));
            }
        }

        // Tier 4: last-ditch DNS sinkhole
        if (networkAvailable) {
            // Runs the probe again, and only a sinkhole answer counts. For example, a probe that
            // reported "nxdomain", with no private DNS or app match, falls through to a negative
            // verdict.
            DnsResult dns = checkDnsBehavior();
            if (dns.isSinkhole()) {
                return cacheResult(new DetectionResult(true, dns.getBlockerName(), "DNS Sinkhole"));
            }
        }

        // The negative verdict is cached as well, so a blocker switched on after this call goes
        // unseen until sixty seconds pass or reset is called.
        return cacheResult(new DetectionResult(false, null, null));
    }
}
