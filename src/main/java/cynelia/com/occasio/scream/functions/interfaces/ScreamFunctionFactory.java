/*
 * Turns a text tag into a freshly built function object, using one static switch that is the sole
 * mapping from the tag strings callers use to the concrete Function classes in the basic,
 * collections, date and time, environment, location, map, money, formatting and other packages.
 * Every matched case calls new, so no instance is cached or shared between calls and each caller
 * owns what it gets back. The tag strings, not the class names, are the contract: several tags
 * differ from their class, so renaming a class leaves lookups intact while editing a case string
 * breaks every caller using the old text. The boolean argument affects only one tag, and a tag
 * with no case yields null after an error log line.
 */
package cynelia.com.occasio.scream.functions.interfaces;

import android.util.Log;

import cynelia.com.occasio.scream.functions.basicfunctions.Add;
import cynelia.com.occasio.scream.functions.basicfunctions.And;
import cynelia.com.occasio.scream.functions.basicfunctions.Coalesce;
import cynelia.com.occasio.scream.functions.basicfunctions.Divide;
import cynelia.com.occasio.scream.functions.basicfunctions.Equals;
import cynelia.com.occasio.scream.functions.basicfunctions.Exponent;
import cynelia.com.occasio.scream.functions.basicfunctions.GreaterThan;
import cynelia.com.occasio.scream.functions.basicfunctions.GreaterThanEqualTo;
import cynelia.com.occasio.scream.functions.basicfunctions.If;
import cynelia.com.occasio.scream.functions.basicfunctions.LessThan;
import cynelia.com.occasio.scream.functions.basicfunctions.LessThanEqualTo;
import cynelia.com.occasio.scream.functions.basicfunctions.Multiply;
import cynelia.com.occasio.scream.functions.basicfunctions.Not;
import cynelia.com.occasio.scream.functions.basicfunctions.NotEquals;
import cynelia.com.occasio.scream.functions.basicfunctions.Or;
import cynelia.com.occasio.scream.functions.basicfunctions.Subtract;
import cynelia.com.occasio.scream.functions.collections.CollectionMap;
import cynelia.com.occasio.scream.functions.collections.Contains;
import cynelia.com.occasio.scream.functions.collections.Count;
import cynelia.com.occasio.scream.functions.collections.Expand;
import cynelia.com.occasio.scream.functions.collections.Filter;
import cynelia.com.occasio.scream.functions.collections.Find;
import cynelia.com.occasio.scream.functions.collections.Flatten;
import cynelia.com.occasio.scream.functions.collections.Group;
import cynelia.com.occasio.scream.functions.collections.IndexOfItem;
import cynelia.com.occasio.scream.functions.collections.ItemAtIndex;
import cynelia.com.occasio.scream.functions.collections.Search;
import cynelia.com.occasio.scream.functions.collections.Shuffle;
import cynelia.com.occasio.scream.functions.collections.Slice;
import cynelia.com.occasio.scream.functions.collections.Sort;
import cynelia.com.occasio.scream.functions.collections.Unique;
import cynelia.com.occasio.scream.functions.collections.Zip;
import cynelia.com.occasio.scream.functions.date_time.CombineDateTime;
import cynelia.com.occasio.scream.functions.date_time.ComponentsBetweenDates;
import cynelia.com.occasio.scream.functions.date_time.CurrentTimestamp;
import cynelia.com.occasio.scream.functions.date_time.DateTimeInSchedule;
import cynelia.com.occasio.scream.functions.date_time.DateTimeRangeEnd;
import cynelia.com.occasio.scream.functions.date_time.DateTimeRangeStart;
import cynelia.com.occasio.scream.functions.date_time.DateTimeRangesInSchedule;
import cynelia.com.occasio.scream.functions.date_time.DateTimeToDate;
import cynelia.com.occasio.scream.functions.date_time.DateTimeToTime;
import cynelia.com.occasio.scream.functions.date_time.DateTimeToTimestamp;
import cynelia.com.occasio.scream.functions.date_time.DateTimesToRange;
import cynelia.com.occasio.scream.functions.date_time.DaysBetweenDates;
import cynelia.com.occasio.scream.functions.date_time.IncrementDate;
import cynelia.com.occasio.scream.functions.date_time.IncrementDateTime;
import cynelia.com.occasio.scream.functions.date_time.NextDateTimeRangeInSchedule;
import cynelia.com.occasio.scream.functions.date_time.TimeIntervalBetween;
import cynelia.com.occasio.scream.functions.date_time.TimeIntervalToSeconds;
import cynelia.com.occasio.scream.functions.date_time.TimestampToDateTime;
import cynelia.com.occasio.scream.functions.debug.Iterate;
import cynelia.com.occasio.scream.functions.debug.Language;
import cynelia.com.occasio.scream.functions.debug.ScreamLog;
import cynelia.com.occasio.scream.functions.environment.AppBuildNumber;
import cynelia.com.occasio.scream.functions.environment.AppVersionNumber;
import cynelia.com.occasio.scream.functions.environment.BluetoothStatus;
import cynelia.com.occasio.scream.functions.environment.BundledDataVersion;
import cynelia.com.occasio.scream.functions.environment.GetInstallationToken;
import cynelia.com.occasio.scream.functions.environment.LocationPermission;
import cynelia.com.occasio.scream.functions.environment.Platform;
import cynelia.com.occasio.scream.functions.environment.ScreenHeight;
import cynelia.com.occasio.scream.functions.environment.ScreenWidth;
import cynelia.com.occasio.scream.functions.general.Max;
import cynelia.com.occasio.scream.functions.general.Min;
import cynelia.com.occasio.scream.functions.general.Primitive;
import cynelia.com.occasio.scream.functions.general.Sum;
import cynelia.com.occasio.scream.functions.live_data.LiveDataDate;
import cynelia.com.occasio.scream.functions.live_data.LiveDataLoading;
import cynelia.com.occasio.scream.functions.location.Directions;
import cynelia.com.occasio.scream.functions.location.DistanceBetween;
import cynelia.com.occasio.scream.functions.location.LatestReportedLocationDate;
import cynelia.com.occasio.scream.functions.location.LocationInRegion;
import cynelia.com.occasio.scream.functions.location.PathDistance;
import cynelia.com.occasio.scream.functions.location.PathTravelTime;
import cynelia.com.occasio.scream.functions.location.UserLocation;
import cynelia.com.occasio.scream.functions.map.ClusterFunction;
import cynelia.com.occasio.scream.functions.map.MapIntegratedPathNetwork;
import cynelia.com.occasio.scream.functions.map.MapLevelAbbreviatedName;
import cynelia.com.occasio.scream.functions.map.MapLevelFloorNumber;
import cynelia.com.occasio.scream.functions.map.MapLevelLayer;
import cynelia.com.occasio.scream.functions.map.MapLevelName;
import cynelia.com.occasio.scream.functions.mathematics.Modulo;
import cynelia.com.occasio.scream.functions.mathematics.Round;
import cynelia.com.occasio.scream.functions.money.MoneyRound;
import cynelia.com.occasio.scream.functions.money.MoneySum;
import cynelia.com.occasio.scream.functions.money.MoneyValue;
import cynelia.com.occasio.scream.functions.notifications.GetNotification;
import cynelia.com.occasio.scream.functions.payments.IsPaymentProviderConfigured;
import cynelia.com.occasio.scream.functions.permission_availability_checking.LocationStatus;
import cynelia.com.occasio.scream.functions.string_formatters.FormatDate;
import cynelia.com.occasio.scream.functions.string_formatters.FormatDateTime;
import cynelia.com.occasio.scream.functions.string_formatters.FormatDistance;
import cynelia.com.occasio.scream.functions.string_formatters.FormatMoney;
import cynelia.com.occasio.scream.functions.string_formatters.FormatNumber;
import cynelia.com.occasio.scream.functions.string_formatters.FormatTime;
import cynelia.com.occasio.scream.functions.string_formatters.FormatTimeInterval;
import cynelia.com.occasio.scream.functions.text.Uppercase;
import cynelia.com.occasio.scream.functions.urls.TextToUrl;

/**
 * Keeps no instance state; all work happens in the static lookup, so nothing has to be constructed
 * or initialised before calling it.
 */
public class ScreamFunctionFactory {

    /**
     * Passed to Log.e as the log tag, so the unsupported-tag error below is reported under this
     * name in the Android log.
     */
    private static final String TAG = "Function";

    /**
     * Creates the function registered under the given tag.
     *
     * @param functionTag                 the tag naming the function
     * @param prefersHighAccuracyLocation whether "userLocation" should use high accuracy
     * @return a new function instance, or null if the tag is not supported
     */
    public static Function getFunction(String functionTag, boolean prefersHighAccuracyLocation) {
        // A String switch matches with equals, so matching is exact and case-sensitive: "Add" or
        // "add " with a trailing space falls through to default. A null functionTag throws
        // NullPointerException at this switch instead of reaching default, so the null return is
        // only for non-null unknown tags.
        switch (functionTag) {
            // Tags with a leading underscore ("_lang" here, "_iterate" and "_log" further down)
            // all build classes from the debug package; to the switch they are ordinary strings
            // and need the underscore to match.
            case "_lang":
                return new Language();
            case "if":
                return new If();
            case "coalesce":
                return new Coalesce();
            // Tag and class name differ here: "equalTo" builds Equals and "notEqualTo" builds
            // NotEquals, so a search for the class name will not find the tag that selects it.
            case "equalTo":
                return new Equals();
            case "notEqualTo":
                return new NotEquals();
            case "greaterThan":
                return new GreaterThan();
            case "greaterThanEqualTo":
                return new GreaterThanEqualTo();
            case "lessThan":
                return new LessThan();
            case "lessThanEqualTo":
                return new LessThanEqualTo();
            case "add":
                return new Add();
            case "subtract":
                return new Subtract();
            case "divide":
                return new Divide();
            case "multiply":
                return new Multiply();
            case "exponent":
                return new Exponent();
            case "and":
                return new And();
            case "or":
                return new Or();
            case "not":
                return new Not();
            // Primitive, like sum, min and max further down, comes from the general package rather
            // than basicfunctions, although it sits among the arithmetic tags.
            case "primitive":
                return new Primitive();
            // Round and Modulo come from the mathematics package, separate from the arithmetic
            // operators above.
            case "round":
                return new Round();
            case "modulo":
                return new Modulo();
            // From here the date and time tags are split by what they work on: incrementDate and
            // daysBetweenDates for dates, incrementDateTime for date-times, and the schedule and
            // range tags further down.
            case "incrementDate":
                return new IncrementDate();
            case "componentsBetweenDates":
                return new ComponentsBetweenDates();
            case "daysBetweenDates":
                return new DaysBetweenDates();
            case "currentTimestamp":
                return new CurrentTimestamp();
            // Platform, ScreenWidth and ScreenHeight are environment functions, mixed in with the
            // date tags rather than grouped with the other environment tags below.
            case "platform":
                return new Platform();
            case "screenWidth":
                return new ScreenWidth();
            case "screenHeight":
                return new ScreenHeight();
            case "incrementDateTime":
                return new IncrementDateTime();
            case "formatDate":
                return new FormatDate();
            case "formatTime":
                return new FormatTime();
            case "formatDateTime":
                return new FormatDateTime();
            case "formatTimeInterval":
                return new FormatTimeInterval();
            case "timestampToDateTime":
                return new TimestampToDateTime();
            case "dateTimeToTimestamp":
                return new DateTimeToTimestamp();
            case "dateTimeToDate":
                return new DateTimeToDate();
            case "dateTimeToTime":
                return new DateTimeToTime();
            case "combineDateTime":
                return new CombineDateTime();
            case "timeIntervalToSeconds":
                return new TimeIntervalToSeconds();
            case "timeIntervalBetween":
                return new TimeIntervalBetween();
            // DistanceBetween is a location function, while FormatDistance, just after it, belongs
            // to the string formatters.
            case "distanceBetween":
                return new DistanceBetween();
            case "formatDistance":
                return new FormatDistance();
            case "dateTimeInSchedule":
                return new DateTimeInSchedule();
            case "dateTimeRangesInSchedule":
                return new DateTimeRangesInSchedule();
            case "nextDateTimeRangeInSchedule":
                return new NextDateTimeRangeInSchedule();
            case "dateTimeRangeStart":
                return new DateTimeRangeStart();
            case "dateTimeRangeEnd":
                return new DateTimeRangeEnd();
            case "dateTimesToRange":
                return new DateTimesToRange();
            // "keywordSearch" builds Search; this is another tag whose text does not match its
            // class name.
            case "keywordSearch":
                return new Search();
            // "map" builds CollectionMap from the collections package; it has nothing to do with
            // the mapLevel tags or the map package classes selected further down.
            case "map":
                return new CollectionMap();
            case "filter":
                return new Filter();
            case "find":
                return new Find();
            case "flatten":
                return new Flatten();
            case "expand":
                return new Expand();
            case "zip":
                return new Zip();
            case "slice":
                return new Slice();
            // "_iterate" and "_log" build Iterate and ScreamLog from the debug package, between
            // the collection tags.
            case "_iterate":
                return new Iterate();
            case "_log":
                return new ScreamLog();
            case "sort":
                return new Sort();
            // sum, min and max come from the general package, not collections, even though they
            // sit among the collection tags.
            case "sum":
                return new Sum();
            case "min":
                return new Min();
            case "max":
                return new Max();
            case "contains":
                return new Contains();
            case "itemAtIndex":
                return new ItemAtIndex();
            case "indexOfItem":
                return new IndexOfItem();
            case "unique":
                return new Unique();
            case "count":
                return new Count();
            case "group":
                return new Group();
            case "shuffle":
                return new Shuffle();
            // "installationToken" builds GetInstallationToken; the Get prefix is only in the class
            // name, not in the tag.
            case "installationToken":
                return new GetInstallationToken();
            case "liveDataLoading":
                return new LiveDataLoading();
            // "liveDataUpdated" builds LiveDataDate, so the tag and the class name differ again.
            case "liveDataUpdated":
                return new LiveDataDate();
            case "bundledDataVersion":
                return new BundledDataVersion();
            case "appVersionNumber":
                return new AppVersionNumber();
            case "appBuildNumber":
                return new AppBuildNumber();
            // The only case that reads prefersHighAccuracyLocation; every other tag ignores the
            // flag. For example, getFunction("userLocation", true) gives a
            // UserLocation.HighAccuracy and getFunction("userLocation", false) gives a
            // UserLocation.Balanced, so one tag can yield two different concrete types across
            // calls.
            case "userLocation":
                if (prefersHighAccuracyLocation) {
                    // Both branches return, so control never falls through from this case into
                    // "locationInRegion" below even though there is no break.
                    return new UserLocation.HighAccuracy();
                } else {
                    return new UserLocation.Balanced();
                }
            case "locationInRegion":
                return new LocationInRegion();
            // "cluster" builds ClusterFunction from the map package, the one map-package tag here
            // that does not start with mapLevel or mapIntegrated.
            case "cluster":
                return new ClusterFunction();
            case "mapIntegratedPathNetwork":
                return new MapIntegratedPathNetwork();
            case "pathDistance":
                return new PathDistance();
            case "pathTravelTime":
                return new PathTravelTime();
            case "directions":
                return new Directions();
            // "notification" builds GetNotification from the notifications package.
            case "notification":
                return new GetNotification();
            // formatMoney and formatNumber come from the string formatters package, while
            // moneyValue, moneyRound and moneySum come from the money package.
            case "formatMoney":
                return new FormatMoney();
            case "formatNumber":
                return new FormatNumber();
            case "moneyValue":
                return new MoneyValue();
            case "moneyRound":
                return new MoneyRound();
            case "moneySum":
                return new MoneySum();
            // IsPaymentProviderConfigured comes from the payments package and is the only payments
            // tag in this switch.
            case "isPaymentProviderConfigured":
                return new IsPaymentProviderConfigured();
            case "uppercase":
                return new Uppercase();
            // The tag ends in upper-case "URL" while the class is TextToUrl; since matching is
            // case-sensitive, "textToUrl" would fall through to default.
            case "textToURL":
                return new TextToUrl();
            // The four mapLevel tags build map-package classes whose names match their tags apart
            // from the first letter.
            case "mapLevelName":
                return new MapLevelName();
            case "mapLevelAbbreviatedName":
                return new MapLevelAbbreviatedName();
            case "mapLevelFloorNumber":
                return new MapLevelFloorNumber();
            case "mapLevelLayer":
                return new MapLevelLayer();
            // "latestReportedLocationTimestamp" builds LatestReportedLocationDate, so the tag and
            // the class name differ.
            case "latestReportedLocationTimestamp":
                return new LatestReportedLocationDate();
            // The tags with an "android_" prefix must be passed with that prefix;
            // "locationPermission" or "bluetoothStatus" alone reach default and return null.
            case "android_locationPermission":
                return new LocationPermission();
            case "android_bluetoothStatus":
                return new BluetoothStatus();
            // "locationStatus" builds a class from the permission_availability_checking package,
            // not from environment like the android_locationPermission tag above.
            case "locationStatus":
                return new LocationStatus();
            // Reached for any non-null tag without a case. It logs an error and returns null
            // instead of throwing, so a misspelled tag shows up only as this log line and a null
            // result; a caller that uses the result without checking fails later with a
            // NullPointerException far from here.
            default:
                Log.e(TAG, "Unsupported functionTag: " + functionTag);
                return null;
        }
    }
}
