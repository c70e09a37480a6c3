/*
 * Shared string and number constants for building request URLs, naming JSON fields and tuning the
 * paging and retry code. Top-level values are JSON property names, query-parameter names, type
 * tags and limits. The nested ScanEndpoints and AssessEndpoints classes group URL path pieces and
 * count-property names. RequestBuilderUtil compares PROJECT, OFFSET and VULNERABILITIES against
 * caller strings with case-insensitive checks, so their letter case doesn't matter there.
 */
package com.quanetro;

/**
 * Holds static members only; the private constructor below stops anyone creating an instance.
 */
public class Constants {
  public static final String API_KEY = "API-Key";
  public static final String ORGANIZATIONS = "/organizations/";
  public static final String BACKWARD_SLASH = "/";
  public static final String CONTENT = "content";
  public static final String APPLICATION_JSON = "application/json";
  /**
   * Passed to the Failsafe withMaxRetries setting, so a request runs at most 5 times: the first
   * attempt plus 4 retries.
   */
  public static final int MAX_RETRY_COUNT = 4;
  public static final String GET = "GET";
  public static final String PAGE = "PAGE";
  /**
   * Plays two roles: a paginationType value compared case-insensitively in RequestBuilderUtil, and
   * the name of the query parameter holding the record offset.
   */
  public static final String OFFSET = "offset";
  /**
   * When the caller's type matches this (case-insensitively), buildEventURI adds archived=false
   * before the paging parameters.
   */
  public static final String PROJECT = "PROJECT";
  public static final String TYPE = "type";
  public static final String NAME = "name";
  public static final String ROLES = "roles";
  public static final String TAGS = "tags";
  public static final String POLICIES = "policies";
  public static final String TECHNOLOGIES = "technologies";
  public static final String ARCHIVED = "archived";
  public static final String LINES = "lines";
  public static final String TECHS = "techs";
  public static final String FRAGMENTS = "fragments";
  public static final String INTRO_TEXT_VARIABLES = "introTextVariables";
  public static final String APPLICATIONS = "applications";
  /**
   * Cap on records gathered for type VULNERABILITIES. The paging loop checks it only after a whole
   * page is added, so with 2000-record pages it stops after 6 pages at exactly 12000.
   */
  public static final int MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION = 12000;
  /**
   * The number in this text repeats the value of MAX_EVENTS_TO_PROCESS_PER_SCHEDULER_ITERATION.
   * Change both together so they stay in step.
   */
  public static final String MAX_EVENTS_MESSAGE = "There are more than 12,000 records. Please refine your filter criteria to fetch vulnerabilities";
  public static final String MESSAGES = "messages";
  public static final String STORY = "story";
  /**
   * A type tag matched case-insensitively by getJsonArrayPagination to turn on the record cap. It
   * has the same name as the path constants in the nested classes but a different value.
   */
  public static final String VULNERABILITIES = "VULNERABILITIES";
  public static final String LINKS ="links";
  public static final String RECOMMENDATION ="recommendation";
  public static final String LOGICAL_LOCATIONS ="logicalLocations";
  public static final String CODE_FLOWS ="codeFlows";
  public static final String LOCATIONS ="locations";
  public static final String STANDARDS ="standards";
  public static final String MESSAGE ="message";
  public static final String PHYSICAL_LOCATION ="physicalLocation";
  public static final String FINGER_PRINT ="fingerprint";
  public static final String FORMATTED_TEXT_VARIABLES ="formattedTextVariables";
  public static final String BODY_FORMAT_VARIABLES ="bodyFormatVariables";
  public static final String THREAD_FLOWS ="threadFlows";
  public static final String CHAPTERS ="chapters";
  public static final String RISK ="risk";
  public static final String CUSTOM_RECOMMENDATION ="custom_recommendation";
  public static final String RULE_REFERENCES ="rule_references";
  public static final String CUSTOM_RULE_REFERENCES ="custom_rule_references";
  public static final String VIOLATIONS ="violations";
  public static final String BUGTRACKER_TICKETS ="bugtracker_tickets";
  public static final String VULNERABLE_LANGUAGES= "vulnerableLanguages";
  public static final String APP_VERSION_TAGS= "app_version_tags";
  public static final String METADATA_SESSIONS= "metadataSessions";
  public static final String VALUES = "values";

  private Constants() {}

  /**
   * URL path pieces joined onto a base URL. TOTAL_COUNT_PROPERTY_NAME holds a JSON property name
   * rather than a path.
   */
  public static class ScanEndpoints {
    public static final String PROJECTS = "/projects";
    public static final String SCANS = "/scans";
    public static final String VULNERABILITIES = "/results/info";
    public static final String VULNERABILITY = "/results/";
    /**
     * Its name matches the totalCountPropertyName parameter of getJsonArrayPagination, which hands
     * that name to DataParser to read the first page's total.
     */
    public static final String TOTAL_COUNT_PROPERTY_NAME = "totalElements";

    private ScanEndpoints() {}
  }

  /**
   * Mixes path pieces that start with "/" and bare JSON field names such as TRACES, SERVER and
   * CLASS_NAME. APP_VERSION_LISTING has no leading slash, so any code joining it onto a path must
   * add one.
   */
  public static class AssessEndpoints {
    public static final String APPLICATIONS = "/applications";
    public static final String ORGANIZATION_DETAILS = "/profile/organizations/";
    public static final String VULNERABILITIES = "/vulnerabilities";
    public static final String FILTER = "/filter";
    public static final String VULNERABILITY_IN_ORG = "/orgtraces/filter";
    public static final String TRACES = "traces";
    public static final String TAGS = "/tags/traces";
    public static final String HTTP_REQUEST = "/httprequest";
    public static final String TAGS_TRACES_BULK = "/tags/traces/bulk";
    public static final String ORG_TRACES_MARK = "/orgtraces/mark";
    public static final String NO_HTTP_INFO = "No HTTP info";
    /**
     * Its value is "messages", while the top-level MESSAGE is "message". Pick the constant by the
     * value the JSON actually holds.
     */
    public static final String MESSAGE = "messages";
    public static final String SERVER = "servers";
    public static final String CLASS_NAME = "className";
    public static final String FILE_NAME = "fileName";
    public static final String APP_VERSION_LISTING = "appversiontags/listing";
    public static final String NO_CREATION_EVENTS = "No creation events";
    public static final String EVENTS = "/events/summary";
    public static final String TAG_TRACE = "/trace/";
    public static final String AGENT_SESSION = "/agent-sessions/latest";
    public static final String METADATA_SESSION = "/metadata/session/";
    public static final String FILTERS = "/filters";
    /**
     * Different from ScanEndpoints' "totalElements", so callers must pass the count name that
     * matches the endpoint group they are paging.
     */
    public static final String TOTAL_COUNT_PROPERTY_NAME = "count";

    private AssessEndpoints() {}
  }
}
