/*
 * Resolves message ids to localized text from an ICU resource bundle and fills in arguments with
 * ICU MessageFormat. It also has helpers that bracket-quote identifiers, render elapsed times and
 * format dates. getString picks the bundle. With no locale it uses one cached bundle for the
 * server locale: a forced locale first, otherwise the one from CubeRepositoryFactory. With a
 * locale it uses a bundle cached per locale. Every getFormattedString overload funnels into the
 * four-argument form, which formats the looked-up pattern and turns any exception into diagnostic
 * text. getElapsedTimeString renders a duration and sends it down the same path as the last
 * argument.
 */
package com.zalnenex.mdx;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * <code>CubeMessage</code> is simply an abstraction layer
 * that wraps the messaging format. Messages are looked up by message id
 * in the cube message resource bundle and formatted with the given
 * parameter objects.
 */
public class CubeMessage
{


    /*
     * Debug ONLY
     */
    public static final int SEV_DEBUG       = 1;
    /**
     * Together with SEV_DEBUG above, the debug-only levels count up from 1 to 3, so a larger
     * number means a more severe status.
     */
    public static final int SEV_VERBOSE     = 2;
    public static final int SEV_PERFORMANCE = 3;

    /*
     * Publicly Visible Informational Status
     */
    public static final int SEV_INFO        = 4;
    /**
     * The public levels continue the same scale at 4 to 6, ending with error as the highest value.
     */
    public static final int SEV_WARNING     = 5;
    public static final int SEV_ERROR       = 6;

    /**
     * Base name handed to UResourceBundle.getBundleInstance in getString, where ICU combines it
     * with a locale to find the locale-specific bundle. Every key below must exist in that bundle,
     * or the lookup returns the unknown-id text.
     */
    public static final String BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";

    /* Bundles cached per requested locale, and the bundle for the server locale */
    private static HashMap mResourceBundles = null;
    /**
     * Filled on the first getString call without a locale and reused from then on. A later
     * forceServerLocale or unforceServerLocale does not replace it; only explicit-locale lookups
     * see other locales.
     */
    private static UResourceBundle mDefaultResourceBundle = null;
    /**
     * Set lazily by getServerLocale from the repository factory and kept afterwards, so the
     * factory is consulted once.
     */
    private static ULocale mServerLocale = null;
    /**
     * When non-null, getServerLocale returns this instead of the cached server locale. It is set
     * by forceServerLocale and cleared by unforceServerLocale.
     */
    private static ULocale mForceServerLocale = null;

    /*
     * Cube Directory Messages
     */
    public static final String CDM_ADDMEMBER_TWO_ROOTS          = "CDM_ADDMEMBER_TWO_ROOTS";
    /**
     * Each constant's value is the bundle key that getString looks up, and in these groups it
     * equals the field name. Renaming a field leaves lookups unchanged, but changing a value needs
     * the same key in the bundle.
     */
    public static final String CDM_ADDMEMBER_DUP_SYMBOL         = "CDM_ADDMEMBER_DUP_SYMBOL";
    public static final String CDM_ADDMEMBER_DUP_SIBLINGNAME    = "CDM_ADDMEMBER_DUP_SIBLINGNAME";
    public static final String CDM_ADDMEMBER_DUP_KEYS           = "CDM_ADDMEMBER_DUP_KEYS";
    public static final String CDM_ADDSYMBOL_AMBIG_SYMBOL       = "CDM_ADDSYMBOL_AMBIG_SYMBOL";
    public static final String CDM_NO_SUCH_MEMBER               = "CDM_NO_SUCH_MEMBER";
    public static final String CDM_NULL_MEMBER                  = "CDM_NULL_MEMBER";
    public static final String CDM_DEFAULT_OR_CALC_MEMBER       = "CDM_DEFAULT_OR_CALC_MEMBER";
    public static final String CDM_DEFAULT_ALL_LEVEL_NAME       = "CDM_DEFAULT_ALL_LEVEL_NAME";
    public static final String CDM_DEFAULT_ALL_MEMBER_PREFIX    = "CDM_DEFAULT_ALL_MEMBER_PREFIX";
    public static final String CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX = "CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX";
    public static final String CDM_DATAMEMBER_SUFFIX            = "CDM_DATAMEMBER_SUFFIX";
    public static final String CDM_DB2UDB_STRING_DATA_TOO_LONG  = "CDM_DB2UDB_STRING_DATA_TOO_LONG";
    public static final String CDM_CREATE_FILE_DIMENSION        = "CDM_CREATE_FILE_DIMENSION";
    public static final String CDM_IOERROR_FLUSHING_DIMENSION   = "CDM_IOERROR_FLUSHING_DIMENSION";
    public static final String CDM_FILENOTFOUND_DIMENSION       = "CDM_FILENOTFOUND_DIMENSION";
    public static final String CDM_IOERROR_READING_DIMENSION    = "CDM_IOERROR_READING_DIMENSION";
    public static final String CDM_MEMBERCACHE_INTERNAL_ERROR   = "CDM_MEMBERCACHE_INTERNAL_ERROR";
    public static final String CDM_MEMBERCACHE_INDEX_INTERNAL_ERROR   = "CDM_MEMBERCACHE_INDEX_INTERNAL_ERROR";
    public static final String CDM_CREATE_INDEX_FILE                  = "CDM_CREATE_INDEX_FILE";
    public static final String CDM_DELETE_INDEX_FILE                  = "CDM_DELETE_INDEX_FILE";
    public static final String CDM_INDEX_FILE_NOTFOUND                = "CDM_INDEX_FILE_NOTFOUND";

    /*
     * Compiler Messages
     */
    public static final String CMP_NOSUCHCUBE                  = "CMP_NOSUCHCUBE";
    public static final String CMP_ID_MUST_BE_LEVEL            = "CMP_ID_MUST_BE_LEVEL";
    public static final String CMP_ID_MUST_BE_MEMBER           = "CMP_ID_MUST_BE_MEMBER";
    public static final String CMP_ID_DUPLICATE_SET            = "CMP_ID_DUPLICATE_SET";
    public static final String CMP_BAD_RANGE_SPEC              = "CMP_BAD_RANGE_SPEC";
    public static final String CMP_BAD_RANGE_LEVELS            = "CMP_BAD_RANGE_LEVELS";
    public static final String CMP_BAD_MEMBERS_ARGUMENT        = "CMP_BAD_MEMBERS_ARGUMENT";

    public static final String CMP_HIERARCHY_MISMATCH          = "CMP_HIERARCHY_MISMATCH";
    public static final String CMP_SYMBOLTYPEMISMATCH          = "CMP_SYMBOLTYPEMISMATCH";
    public static final String CMP_FUNCTIONTYPEMISMATCH        = "CMP_FUNCTIONTYPEMISMATCH";
    public static final String CMP_BAD_RANGE_HIERS             = "CMP_BAD_RANGE_HIERS";
    public static final String CMP_SAME_DIM_IN_TUPLE           = "CMP_SAME_DIM_IN_TUPLE";
    public static final String CMP_INVALID_CURRENT_MBR_ARG     = "CMP_INVALID_CURRENT_MBR_ARG";
    public static final String CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER = "CMP_INVALID_CALCULATED_MEMBER_IDENTIFIER";
    public static final String CMP_AXIS_IS_EMPTY                = "CMP_AXIS_IS_EMPTY";
    public static final String CMP_DUPLICATE_DIM_ON_AXIS        = "CMP_DUPLICATE_DIM_ON_AXIS";
    public static final String CMP_DUPLICATE_DIM_IN_TUPLE       = "CMP_DUPLICATE_DIM_IN_TUPLE";
    public static final String CMP_TUPLE_SIZE_MISMATCH          = "CMP_TUPLE_SIZE_MISMATCH";
    public static final String CMP_TUPLE_DIMENSIONALITY_MISMATCH = "CMP_TUPLE_DIMENSIONALITY_MISMATCH";
    public static final String CMP_TUPLE_HIER_MISMATCH          = "CMP_TUPLE_HIER_MISMATCH";
    public static final String CMP_BAD_SLICER                   = "CMP_BAD_SLICER";
    public static final String CMP_NULL_SLICER                  = "CMP_NULL_SLICER";
    public static final String CMP_DIM_ON_TOO_MANY_AXES         = "CMP_DIM_ON_TOO_MANY_AXES";
    public static final String CMP_SYNTAX_ERROR                 = "CMP_SYNTAX_ERROR";
    public static final String CMP_TOO_MANY_CUBES               = "CMP_TOO_MANY_CUBES";
    /**
     * These two keys carry the CRT prefix although they are declared among the compiler messages;
     * the prefix is only part of the key string.
     */
    public static final String CRT_TOO_MANY_ROWS                = "CRT_TOO_MANY_ROWS";
    public static final String CRT_TOO_MANY_COLUMNS             = "CRT_TOO_MANY_COLUMNS";
    public static final String CMP_MISSING_AXIS                 = "CMP_MISSING_AXIS";
    public static final String CMP_DRILL_DIM_NOT_IN_SET         = "CMP_DRILL_DIM_NOT_IN_SET";
    public static final String CMP_NO_SUCH_DIMENSION_PROPERTY   = "CMP_NO_SUCH_DIMENSION_PROPERTY";
    public static final String CMP_PROPERTY_DIM_NOT_ON_AXIS     = "CMP_PROPERTY_DIM_NOT_ON_AXIS";
    public static final String CMP_NULL_INPUT_TO_HIERARCHY_OR_LEVEL  = "CMP_NULL_INPUT_TO_HIERARCHY_OR_LEVEL";
    public static final String CMP_NULL_INPUT_TO_NAME           = "CMP_NULL_INPUT_TO_NAME";


    public static final String DDL_FUNC_UNSUPPORTED_CUBE_VIEWS_CUBES = "DDL_FUNC_UNSUPPORTED_CUBE_VIEWS_CUBES";
    public static final String CMP_FUNC_UNSUPPORTED_RAGGED_UNBALANCED_HIER = "CMP_FUNC_UNSUPPORTED_RAGGED_UNBALANCED_HIER";

    /*
     * Evaluation Messages
     */
    public static final String ERR_NULL_FUNCTION_ARGUMENT        = "ERR_NULL_FUNCTION_ARGUMENT";
    public static final String ERR_INVALID_FUNCTION_ARGUMENT     = "ERR_INVALID_FUNCTION_ARGUMENT";
    public static final String ERR_PROPERTY_DOES_NOT_EXIST       = "ERR_PROPERTY_DOES_NOT_EXIST";
    public static final String ERR_INFINITE_RECURSION            = "ERR_INFINITE_RECURSION";
    public static final String ERR_EXPRESSION_COMPOSITION        = "ERR_EXPRESSION_COMPOSITION";
    public static final String ERR_NUMBER                        = "ERR_NUMBER";
    public static final String ERR_STRING                        = "ERR_STRING";
    public static final String ERR_NUMERIC_ARGUMENT              = "ERR_NUMERIC_ARGUMENT";
    public static final String ERR_STRING_ARGUMENT               = "ERR_STRING_ARGUMENT";
    public static final String ERR_BOOLEAN_ARGUMENT              = "ERR_BOOLEAN_ARGUMENT";
    public static final String ERR_UNKNOWN_INTERNAL              = "ERR_UNKNOWN_INTERNAL";
    public static final String ERR_AXIS_IS_ERROR                 = "ERR_AXIS_IS_ERROR";
    public static final String ERR_SLICER_IS_ERROR               = "ERR_SLICER_IS_ERROR";
    public static final String ERR_LEVEL_TYPE_NOT_FOUND          = "ERR_LEVEL_TYPE_NOT_FOUND";
    public static final String ERR_CELL_EXPRESSION_EVALUATION    = "ERR_CELL_EXPRESSION_EVALUATION";
    public static final String ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE = "ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE";

    public static final String CRT_UNEXPECTED_EXCEPTION          = "CRT_UNEXPECTED_EXCEPTION";



    /*
     * Dimension Generation Messages
     */
    public static final String CDM_MEMBER_GEN_QUERY             = "CDM_MEMBER_GEN_QUERY";
    public static final String CDM_DS_NOT_RELATIONAL            = "CDM_DS_NOT_RELATIONAL";
    public static final String CDM_DATA_MISSING_USERPWD         = "CDM_DATA_MISSING_USERPWD";
    public static final String CDM_NO_GENERATION                = "CDM_NO_GENERATION";
    public static final String CDM_NO_DIMENSIONS                = "CDM_NO_DIMENSIONS";
    public static final String CDM_NO_TIME_DIMENSION            = "CDM_NO_TIME_DIMENSION";
    public static final String CDM_CUBE_IS_NOT_LOADED           = "CDM_CUBE_IS_NOT_LOADED";

    public static final String  CDM_HIERARCHY_DOES_NOT_EX       = "CDM_HIERARCHY_DOES_NOT_EX";
    public static final String CDM_DEFAULT_MEMBER               = "CDM_DEFAULT_MEMBER";
    public static final String CDM_CALCULATED_MEMBER            = "CDM_CALCULATED_MEMBER";
    public static final String CDM_NUM_CUBEMEMBERS              = "CDM_NUM_CUBEMEMBERS";
    public static final String CDM_NUM_DIMMEMBERS               = "CDM_NUM_DIMMEMBERS";

    /*
     * Cube Manager Messages
     */
    public static final String CMG_NO_READ_PERMISSION           = "CMG_NO_READ_PERMISSION";
    public static final String CMG_INVALID_REBUILD_STATE        = "CMG_INVALID_REBUILD_STATE";
    public static final String CMG_INIT_QUERY_FAILURE           = "CMG_INIT_QUERY_FAILURE";
    public static final String CMG_REPO_EXCEPTION               = "CMG_REPO_EXCEPTION";

    /*
     * Compiler Messages
     */
    public static final String CMP_GENERATED_SQL                 = "CMP_GENERATED_SQL";
    public static final String CMP_INVALID_TYPE_CONVERSION       = "CMP_INVALID_TYPE_CONVERSION";
    public static final String CMP_CALC_CELL_INFINITE_RECURSION  = "CMP_CALC_CELL_INFINITE_RECURSION";

    /*
     * Cube State Messages
     */
    //Disabled
    public static final String CUBE_DISABLED                     = "CUBE_DISABLED";
    //Stopped
    public static final String CUBE_STOPPED                      = "CUBE_STOPPED";
    //Starting
    public static final String CUBE_STARTING                     = "CUBE_STARTING";
    //Running
    public static final String CUBE_RUNNING                      = "CUBE_RUNNING";

    /*
     * Compiler type name Messages
     */
    public static final String CMP_TYPECUBE                      = "CMP_TYPECUBE";
    public static final String CMP_TYPEDIMENSION                 = "CMP_TYPEDIMENSION";
    public static final String CMP_TYPEHIERARCHY                 = "CMP_TYPEHIERARCHY";
    public static final String CMP_TYPELEVEL                     = "CMP_TYPELEVEL";
    public static final String CMP_TYPEMEMBER                    = "CMP_TYPEMEMBER";
    public static final String CMP_TYPESET                       = "CMP_TYPESET";
    public static final String CMP_TYPETUPLE                     = "CMP_TYPETUPLE";
    public static final String CMP_TYPEINT                       = "CMP_TYPEINT";
    public static final String CMP_TYPEDOUBLE                    = "CMP_TYPEDOUBLE";
    public static final String CMP_TYPENUMERIC                   = "CMP_TYPENUMERIC";
    public static final String CMP_TYPEBOOLEAN                   = "CMP_TYPEBOOLEAN";
    public static final String CMP_TYPESTRING                    = "CMP_TYPESTRING";
    public static final String CMP_TYPEDATE                      = "CMP_TYPEDATE";
    public static final String CMP_TYPECELL                      = "CMP_TYPECELL";
    public static final String CMP_TYPECALCMEMBER                = "CMP_TYPECALCMEMBER";
    public static final String CMP_TYPENAMEDSET                  = "CMP_TYPENAMEDSET";
    public static final String CMP_EXPRESSION_TRANSFORMATION     = "CMP_EXPRESSION_TRANSFORMATION";
    public static final String EXE_OBJECT_TYPE_MISMATCH          = "EXE_OBJECT_TYPE_MISMATCH";


    /**
     * From here the key strings no longer match the field names: underscores are dropped and a
     * MSGCUBE prefix is used. The bundle must carry these spellings rather than the field names.
     */
    public static final String MSG_UNABLE_TO_STOP_CUBE           = "MSGCUBEUNABLETOSTOPCUBE";
    public static final String MSG_UNABLE_TO_START_CUBE          = "MSGCUBEUNABLETOSTARTCUBE";
    public static final String MSG_UNABLE_TO_START_CUBE_INTEGRITY = "MSGCUBEUNABLETOSTARTCUBEINTEGRITY";
    public static final String MSG_COULD_NOT_CLEAR_CACHE         = "MSGCUBECOULDNOTCLEARCACHE";
    public static final String MSG_MAX_NUMBER_OF_CUBES           = "MSGCUBEMAXNUMBEROFCUBES";
    public static final String MSG_UNABLE_TOSAVE_CUBE_DEF        = "MSGCUBEUNABLETOSAVECUBDEF";
    public static final String MSG_MAXNUM_CUBES_ALLOWED          = "MSGCUBEMAXNUMCUBEALLOWED";

    public static final String MSG_CUBE_STARTING                 = "MSG_CUBE_STARTING";
    public static final String MSG_CUBE_STARTED                  = "MSG_CUBE_STARTED";
    /**
     * Holds the same key as CMG_INIT_QUERY_FAILURE, so both fields resolve to identical text.
     * MSG_CANNOT_START_CUBE below likewise uses a CMG-prefixed key.
     */
    public static final String MSG_INIT_QUERY_FAILURE            = "CMG_INIT_QUERY_FAILURE";
    public static final String MSG_CANNOT_START_CUBE             = "CMG_CANNOT_START_CUBE";
    public static final String MSG_CUBE_ALREADY_LOADED           = "MSG_CUBE_ALREADY_LOADED";
    public static final String MSG_CUBE_ONLY_LOADED              = "MSG_CUBE_ONLY_LOADED";
    public static final String MSG_CUBE_STOPPED                  = "MSG_CUBE_STOPPED";
    public static final String MSG_CUBE_IS_REBUILT               = "MSG_CUBE_IS_REBUILT";
    public static final String MSG_REFRESHING_CUBE               = "MSG_REFRESHING_CUBE";
    public static final String MSG_CUBE_REFRESHED                = "MSG_CUBE_REFRESHED";

    //Server Messages
    public static final String CRT_QUERY_COMPILATION_TIME        = "CRT_QUERY_COMPILATION_TIME";
    public static final String CRT_QUERY_EXECUTION_TIME          = "CRT_QUERY_EXECUTION_TIME";


    /*
     * SQL exception
     */
    public static final String CMG_SQLEXCEPTION               = "CMG_SQLEXCEPTION";
    public static final String CMG_INTERNAL_ERROR               = "CMG_INTERNAL_ERROR";

    /*
     * Cube Views
     */
    public static final String CVB_CONNECTION_NOT_DEFINED       = "CVB_CONNECTION_NOT_DEFINED";
    public static final String CVB_DATABASE_NOT_SUPPORTED       = "CVB_DATABASE_NOT_SUPPORTED";
    public static final String CVB_DATABASE_NOT_CV_ENABLED      = "CVB_DATABASE_NOT_CV_ENABLED";
    public static final String CVB_CV_API_ERROR                 = "CVB_CV_API_ERROR";
    public static final String CVB_XML_VERSION_NOT_SUPPORTED    = "CVB_XML_VERSION_NOT_SUPPORTED";
    public static final String CVB_CV_CUBE_NOT_EXIST            = "CVB_CV_CUBE_NOT_EXIST";
    public static final String CVB_CUBE_NOT_SUPPORTED_FACT_TABLE = "CVB_CUBE_NOT_SUPPORTED_FACT_TABLE";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_MEAS   = "CVB_CUBE_NOT_SUPPORTED_NO_MEAS";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_DIM    = "CVB_CUBE_NOT_SUPPORTED_NO_DIM";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE = "CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE";
    public static final String CVB_CUBE_NOT_SUPPORTED           = "CVB_CUBE_NOT_SUPPORTED";
    public static final String CVB_MEASURE_NOT_SUPPORTED_COMPLEX = "CVB_MEASURE_NOT_SUPPORTED_COMPLEX";
    public static final String CVB_MEASURE_NOT_SUPPORTED_OTHER  = "CVB_MEASURE_NOT_SUPPORTED_OTHER";
    public static final String CVB_CANNOT_REMOVE_MEASURE        = "CVB_CANNOT_REMOVE_MEASURE";
    public static final String CVB_DIMENSION_NOT_SUPPORTED_OTHER = "CVB_DIMENSION_NOT_SUPPORTED_OTHER";
    public static final String CVB_CANNOT_REMOVE_DIMENSION      = "CVB_CANNOT_REMOVE_DIMENSION";
    public static final String CVB_JOIN_NOT_SUPPORTED_OTHER     = "CVB_JOIN_NOT_SUPPORTED_OTHER";
    public static final String CVB_CANNOT_CONVERT               = "CVB_CANNOT_CONVERT";
    public static final String CVB_MISC_EXCEPTION               = "CVB_MISC_EXCEPTION";
    public static final String CVB_OTHER_ERROR                  = "CVB_OTHER_ERROR";
    public static final String CVB_INFO_USE_BUS_NAME            = "CVB_INFO_USE_BUS_NAME";
    public static final String CVB_INFO_MAPPED_CUBE_SUMMARY     = "CVB_INFO_MAPPED_CUBE_SUMMARY";
    public static final String CVB_INFO_MISC_MAPPED             = "CVB_INFO_MISC_MAPPED";
    public static final String CVB_INFO_EXPRESSION              = "CVB_INFO_EXPRESSION";
    public static final String CVB_INFO_EXPR_VAR                = "CVB_INFO_EXPR_VAR";
    public static final String CVB_INFO_OBJ_RENAME              = "CVB_INFO_OBJ_RENAME";
    public static final String CVB_INFO_OTHER_MSG               = "CVB_INFO_OTHER_MSG";
    public static final String CVB_CANNOT_REFRESH_LINKED_CUBE   = "CVB_CANNOT_REFRESH_LINKED_CUBE";
    public static final String CVB_MAPPED_HIERARCHY_TYPE        = "CVB_MAPPED_HIERARCHY_TYPE";
    public static final String CVB_CUBE_VIEWS_XML_VERSION       = "CVB_CUBE_VIEWS_XML_VERSION";
    public static final String CVB_CUBE_NAME_NOT_DEFINED        = "CVB_CUBE_NAME_NOT_DEFINED";
    public static final String CVB_CUBEDEFINITION_NOT_DEFINED   = "CVB_CUBEDEFINITION_NOT_DEFINED";
    public static final String CVB_METADATA_XML_NOT_DEFINED     = "CVB_METADATA_XML_NOT_DEFINED";
    public static final String CVB_HIER_LEVEL_ATTR_NOT_DEFINED  = "CVB_HIER_LEVEL_ATTR_NOT_DEFINED";
    public static final String CVB_RECURSIVE_HIER_NOT_2LEVELS   = "CVB_RECURSIVE_HIER_NOT_2LEVELS";
    public static final String CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS   = "CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS";

    /*
     * Cube definition validation and completeness
     */
    public static final String CDC_CUBE_NAME_NOT_SET            = "CDC_CUBE_NAME_NOT_SET";
    public static final String CDC_FACT_TABLE_NOT_SET           = "CDC_FACT_TABLE_NOT_SET";
    public static final String CDC_NO_MEASURES                  = "CDC_NO_MEASURES";
    public static final String CDC_NO_DIMENSIONS                = "CDC_NO_DIMENSIONS";
    public static final String CDC_NO_LEVELS                    = "CDC_NO_LEVELS";
    public static final String CDC_MISSING_MEASURE              = "CDC_MISSING_MEASURE";
    public static final String CDC_MISSING_DIMENSION            = "CDC_MISSING_DIMENSION";
    public static final String CDC_DUPLICATE_DIMENSION          = "CDC_DUPLICATE_DIMENSION";
    public static final String CDC_DUPLICATE_MEMBER             = "CDC_DUPLICATE_MEMBER";
    public static final String CDC_DUPLICATE_MEASURE            = "CDC_DUPLICATE_MEASURE";
    public static final String CDC_DUPLICATE_LEVEL              = "CDC_DUPLICATE_LEVEL";
    public static final String CDC_DUPLICATE_LEVEL_ATTRIBUTE    = "CDC_DUPLICATE_LEVEL_ATTRIBUTE";
    public static final String CDC_MISSING_DIM_JOIN             = "CDC_MISSING_DIM_JOIN";
    public static final String CDC_MISSING_LEVEL                = "CDC_MISSING_LEVEL";
    public static final String CDC_MISSING_LEVEL_ATTR           = "CDC_MISSING_LEVEL_ATTR";
    public static final String CDC_LEVELTYPE_CONSTRAINT_VIOLATION   = "CDC_LEVELTYPE_CONSTRAINT_VIOLATION";
    public static final String CDC_EXPRESSION_EXPR_NOT_SET      = "CDC_EXPRESSION_EXPR_NOT_SET";
    public static final String CDC_EXPRESSION_TABLE_NOT_SET     = "CDC_EXPRESSION_TABLE_NOT_SET";
    public static final String CDC_EXPRESSION_COLUMN_NOT_SET    = "CDC_EXPRESSION_COLUMN_NOT_SET";
    public static final String CDC_MEASURE_MISSING_EXPRESSION   = "CDC_MEASURE_MISSING_EXPRESSION";
    public static final String CDC_DIMJOIN_MISSING_EXPRESSION   = "CDC_DIMJOIN_MISSING_EXPRESSION";
    public static final String CDC_DIMLEVEL_MISSING_EXPRESSION  = "CDC_DIMLEVEL_MISSING_EXPRESSION";
    public static final String CDC_DIMLEVELATTR_MISSING_EXPRESSION  = "CDC_DIMLEVELATTR_MISSING_EXPRESSION";
    public static final String CDC_RECURSIVEDIM_MISSING_MEMBEREXPRESSION = "CDC_RECURSIVEDIM_MISSING_MEMBEREXPRESSION";
    public static final String CDC_RECURSIVEDIM_MISSING_MEMBERKEYEXPR   = "CDC_RECURSIVEDIM_MISSING_MEMBERKEYEXPR";
    public static final String CDC_RECURSIVEDIM_MISSING_PARENTKEYEXPR   = "CDC_RECURSIVEDIM_MISSING_PARENTKEYEXPR";
    public static final String CDC_MEASURE_NAME_NOT_SET         = "CDC_MEASURE_NAME_NOT_SET";
    public static final String CDC_MEASURE_TABLE_NOT_FACT_TABLE = "CDC_MEASURE_TABLE_NOT_FACT_TABLE";
    public static final String CDC_DIMENSION_NAME_NOT_SET       = "CDC_DIMENSION_NAME_NOT_SET";
    public static final String CDC_DIMENSION_SQL_NOT_SET        = "CDC_DIMENSION_SQL_NOT_SET";
    public static final String CDC_FACTJOIN_NO_FACT_TABLE_REF   = "CDC_FACTJOIN_NO_FACT_TABLE_REF";
    public static final String CDC_LEVEL_NAME_NOT_SET           = "CDC_LEVEL_NAME_NOT_SET";
    public static final String CDC_LEVEL_NO_LEVEL_KEYS          = "CDC_LEVEL_NO_LEVEL_KEYS";
    public static final String CDC_LEVEL_MISSING_LEVEL_KEY      = "CDC_LEVEL_MISSING_LEVEL_KEY";
    public static final String CDC_DIMLEVELATTR_NAME_NOT_SET    = "CDC_DIMLEVELATTR_NAME_NOT_SET";
    public static final String CDC_JOIN_MINIMUM_TABLES_REFERENCED   = "CDC_JOIN_MINIMUM_TABLES_REFERENCED";
    public static final String CDC_LEVEL_TABLE_NOT_JOINED       = "CDC_LEVEL_TABLE_NOT_JOINED";
    public static final String CDC_CUBE_VIEWS_CUBENAME_NOT_SET  = "CDC_CUBE_VIEWS_CUBENAME_NOT_SET";
    public static final String CDC_DIMENSION_NO_FACT_JOIN       = "CDC_DIMENSION_NO_FACT_JOIN";


    /*
     * QuoteIdentifier wraps cube/dim/.. names in square brackets, doubling
     * any closing bracket inside the name; multi-part names are joined by '.'
     */
    public static String QuoteIdentifier(String names[])
    {
        // Joins each quoted part, so {"Sales", "Q1"} gives [Sales].[Q1] and an empty array gives
        // an empty string. The 100-character capacity is only a starting size.
        final StringBuffer sb = new StringBuffer(100);
        QuoteIdentifier(names, sb);
        return sb.toString();
    }

    public static void QuoteIdentifier(String names[], StringBuffer sb)
    {
        // A dot goes only between parts, never after the last one, so n parts produce n-1 dots.
        for (int i = 0; i < names.length; i++) {
            QuoteIdentifier(names[i], sb);
            if (i < names.length - 1) {
                sb.append('.');
            }
        }
    }

    public static String QuoteIdentifier(String name)
    {
        // A null name throws NullPointerException here, before anything is built. The capacity of
        // length plus 2 covers the two brackets, and the buffer grows if any closing brackets get
        // doubled.
        final int nameLength = name.length();
        final StringBuffer sb = new StringBuffer(nameLength + 2);
        QuoteIdentifier(name, sb);
        return sb.toString();
    }

    public static void QuoteIdentifier(String name, StringBuffer sb)
    {
        // Only ']' is escaped, by doubling, because a single one would end the bracketed name
        // early; '[' and dots pass through unchanged. For example, a]b becomes [a]]b] and an empty
        // name becomes [].
        sb.append('[');

        final int nameLength = name.length();
        for (int i = 0; i < nameLength; i++) {
            char ch = name.charAt(i);
            if (ch == ']') {
                // Emit an extra ']' ahead of the original one, producing the doubled pair.
                sb.append(']');
            }
            sb.append(ch);
        }

        sb.append(']');
    }

    // ************************************************************************
    // Locale stuff
    // ************************************************************************

    public static void forceServerLocale(Locale locale)
    {
        // Builds the ULocale from the Locale's string form, for example en_US, and a null locale
        // throws NullPointerException. Only getServerLocale reads this value, so the default
        // bundle that getString has already cached keeps its original locale.
        mForceServerLocale = new ULocale(locale.toString());
    }

    public static void unforceServerLocale()
    {
        // After clearing, getServerLocale falls back to the locale cached from the repository
        // factory, or fetches it if none is cached yet.
        mForceServerLocale = null;
    }

    public static ULocale getServerLocale()
    {

        // A forced locale wins even when the repository locale is already cached, and it leaves
        // that cache untouched, so unforcing restores the earlier result.
        if (mForceServerLocale != null)
        {
            // Obey the forceServerLocale
            return mForceServerLocale;
        }

        // This method is not synchronized. The check-then-set is serialized only when it is
        // reached through getString, which holds the class lock.
        if (mServerLocale == null)
        {
            mServerLocale =
                    ULocale.forLocale(CubeRepositoryFactory.instance()
                            .getServerLocale());
        }
        return mServerLocale;
    }

    public static String getString(String messageId)
    {
        // A null locale makes the two-argument form use the cached server-locale bundle.
        return getString(messageId, null);
    }

    public static synchronized String getString(String messageId, ULocale locale)
    {
        try
        {
            // Without a locale the server locale bundle is used; otherwise the
            // bundle for the given locale, cached per locale.
            UResourceBundle bundle;
            // The synchronized modifier serializes the lazy creation of mDefaultResourceBundle and
            // of the HashMap, which has no locking of its own.
            if (locale == null) {
                // The server-locale bundle is resolved only once. Later calls reuse it even if the
                // server locale would now resolve differently.
                if (mDefaultResourceBundle == null) {
                    // First try to find the bundle that matches the server locale
                    mDefaultResourceBundle = UResourceBundle.getBundleInstance(BUNDLE, getServerLocale());

                    if (mDefaultResourceBundle == null)
                    {
                        // If the server locale bundle cannot be found we should
                        // fallback to default locale
                        mDefaultResourceBundle = UResourceBundle.getBundleInstance(BUNDLE, ULocale.getDefault());
                    }
                }

                bundle = mDefaultResourceBundle;
            } else {
                // The map is created on first use of an explicit locale and is keyed by ULocale,
                // so equal locales share one entry. Entries are never removed.
                if (mResourceBundles == null) {
                    mResourceBundles = new HashMap();
                }

                bundle = (UResourceBundle)mResourceBundles.get(locale);

                if (bundle == null) {
                    // If no bundle can be found, getBundleInstance throws MissingResourceException
                    // before the put, so nothing is cached and the next call for that locale tries
                    // again.
                    bundle = UResourceBundle.getBundleInstance(BUNDLE, locale);
                    mResourceBundles.put(locale, bundle);
                }

            }

            // A key missing from an existing bundle also throws MissingResourceException, which
            // ends in the catch below.
            return bundle.getString(messageId);
        }
        catch ( MissingResourceException e )
        {
            // A missing bundle or key yields readable text naming the id instead of an exception,
            // for example Unknown string id "CDM_NULL_MEMBER". Callers receive it exactly as they
            // would a real message pattern.
            return new StringBuffer("Unknown string id \"").append(messageId).
                    append("\"").toString();
        }
    }

    /**
     * Format a string (no parameters)
     * @param messageId The message identifier
     * @return formatted string
     */
    public static String getFormattedString(String messageId)
    {
        // Every shorter overload passes a null locale and so uses the server-locale bundle; only
        // the four-argument form can choose another locale.
        return getFormattedString(null, messageId, null, null);
    }

    /**
     * Format a string (arguments specified)
     * @param messageId The message identifier
     * @param arguments The arguments specified as an array of objects
     * @return formatted string
     */
    public static String getFormattedString(String messageId, Object[]
            arguments)
    {
        return getFormattedString(null, messageId, arguments, null);
    }

    /**
     * Format a string (arguments specified). Convenience method that deals
     * with only one argument.
     * @param messageId The message identifier
     * @param p1 One (and only) argument
     * @return formatted string
     */
    public static String getFormattedString(String messageId, Object p1)
    {
        // Wraps the single argument so it fills placeholder {0}.
        return getFormattedString(null, messageId, new Object[] {
                p1
        }, null);
    }

    /**
     * Format a string (arguments specified). Convenience method that deals
     * with two arguments.
     * @param messageId The message identifier
     * @param p1 One of the arguments
     * @param p2 One of the arguments
     * @return formatted string
     */
    public static String getFormattedString(String messageId, Object p1,
                                            Object p2)
    {
        // p1 fills placeholder {0} and p2 fills {1}.
        return getFormattedString(null, messageId, new Object[] {
                p1, p2
        }, null);
    }

    /**
     * Format a string (arguments specified)
     * @param locale The <code>Locale</code> specified
     * @param messageId The message identifier
     * @param arguments The arguments specified as an array of objects
     * @param foo Not used
     * @return formatted string
     */
    public static String getFormattedString(ULocale locale, String messageId,
                                            Object[] arguments, Object foo)
    {
        try
        {
            // getString never throws for a missing id, so an unknown id arrives here as the
            // Unknown string id text, which has no placeholders. The catch below deals with
            // exceptions raised by formatting itself, such as a malformed pattern.
            return MessageFormat.format(getString(messageId, locale), arguments);
        }
        catch (Exception e)
        {

            // Any Exception is converted into fallback text, so formatting failures reach the
            // caller as a string rather than as a thrown error.
            return formatUnknownMessage(e, messageId, arguments);
        }

    }

    /**
     * Builds a fallback text from the exception, the message id and the
     * arguments when a message cannot be formatted.
     */
    private static String formatUnknownMessage(Exception e, String messageId,
                                               Object[] arguments)
    {
        // For id X with arguments 1 and a, the result is this prefix and the exception message,
        // then a newline, then messageId "X". Arguments were {"1", "a"}.
        final StringBuffer sb = new StringBuffer(
                "Unexpected internal error occurred: ");
        // getMessage() can return null, which StringBuffer appends as the word null.
        sb.append(e.getMessage()).append('\n');
        sb.append("messageId \"").append(messageId).append("\"");
        sb.append(". Arguments were {");
        // A null arguments array leaves the braces empty, giving {}.
        if (arguments != null)
        {
            for (int j = 0; j < arguments.length; j++)
            {
                // A separator is written before every element except the first, so no trailing
                // comma appears.
                if (j != 0)
                {
                    sb.append(", ");
                }
                sb.append('\"').append(arguments[j]).append('\"');
            }
        }
        // Closes the argument list; for a BMP character such as '}' this appends the same single
        // char that StringBuffer.append would.
        UTF16.append(sb, '}');
        return sb.toString();
    }

    /**
     * Hours are unpadded, minutes and seconds are padded to two digits, and milliseconds to three,
     * so 1 h 2 min 3 s 456 ms prints as 1:02:03.456.
     */
    private static final String NumberPattern =
            "{0,number,0}:{1,number,00}:{2,number,00}.{3,number,000}";
    /**
     * One formatter is built once and shared by all callers. MessageFormat keeps internal state
     * while formatting, so each use must hold its lock, as getElapsedTimeString does.
     */
    private static final MessageFormat mMessageFormat = new MessageFormat(
            NumberPattern);


    /**
     * Formats the elapsed time as hours:minutes:seconds.milliseconds and
     * appends it as the last argument of the given message.
     */
    public static String getElapsedTimeString(String messageId, long elapsedTimeInMs,
                                              Object[] arguments)
    {
        // Splits the duration by repeated division. For 3723456 ms, msms is 456 and s is 3723;
        // then secs is 3, m is 62, mins is 2 and hours is 1.
        final int msms = (int) (elapsedTimeInMs % 1000L);
        final long s = (elapsedTimeInMs / 1000L);

        final int secs = (int) (s % 60L);
        final long m = (s / 60L);

        final int mins = (int) (m % 60L);

        // Note -true hours might exceed 24 hours
        final long hours = (m / 60L);
        // Hours stay a long because they are not reduced by any modulo. The other three values fit
        // in an int after their modulo.
        final Object[] objs = new Object[] {
                new Long(hours),
                new Integer(mins),
                new Integer(secs),
                new Integer(msms)
        };

        final String elapsedTimeStr;

        // Lock on the shared formatter so that concurrent callers never run inside it at the same
        // time.
        synchronized(mMessageFormat) {
            elapsedTimeStr = mMessageFormat.format(objs);
        }

        Object allArgs[] = arguments;
        // With no caller arguments the duration becomes {0}. Otherwise it is appended after them,
        // so with two arguments it fills {2}, and the caller's array is copied rather than
        // changed.
        if ( arguments == null || arguments.length == 0)
        {
            allArgs = new Object[] {elapsedTimeStr};
        }
        else
        {
            allArgs = new Object[arguments.length + 1];
            System.arraycopy(arguments, 0, allArgs, 0, arguments.length);
            allArgs[arguments.length] = elapsedTimeStr;
        }
        // Goes through the two-argument overload, so the server-locale bundle and the same
        // exception fallback apply.
        return CubeMessage.getFormattedString(messageId, allArgs);
    }

    public static String dateToString(Date date)
    {
        // Creates a new formatter on every call, using ICU's default pattern and the default
        // locale, so no formatter instance is shared between callers.
        final SimpleDateFormat df = new SimpleDateFormat();
        return df.format(date);
    }
}
