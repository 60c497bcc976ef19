/*
 * Exposes quota data to callers through query() alone. The URI path selects one of fifteen
 * QuotasRepository operations, the selection string becomes the first argument of each, and
 * selectionArgs carry positional string parameters. Numbers go through Long.parseLong, so a
 * non-numeric argument throws NumberFormatException and too few arguments throw
 * ArrayIndexOutOfBoundsException. Locale ids written as "null" or "undefined" become null, and
 * flags are true only for the exact text "true". Every result, including the null left by the two
 * write operations, is returned wrapped in a single-value cursor.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class QuotasContentProvider extends ContentProvider
{
    /**
     * One repository per provider instance, created when the instance is constructed.
     */
    private final QuotasRepository repository = new QuotasRepository();
    
    private static final UriMatcher uriMatcher;
    
    static 
    {
        // Each path maps to the code the switch in query() uses, so a new path needs an entry here
        // and a case there. Unmatched URIs give NO_MATCH (-1).
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getVersion", 1);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getReportData", 2);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "addToComplitionTargetsLocal", 3);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getStructureForSave", 4);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "addToQuotaMatchesNotSynced", 5);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaTables", 6);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaTable", 7);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getFamilies", 8);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaCell", 9);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaCellStatus", 10);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaStatus", 11);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getSamplePointStatus", 12);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaCompleteDefinitionAndProgress", 13);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getQuotaLevel", 14);
        uriMatcher.addURI("com.divegroup.divemobile.quotasCP", "getUpperLevelStatus", 15);
    }
    
    /**
     * Arguments in order: country id, parent id, quota table id, unconditional flag.
     */
    private String queryUpperLevelStatus(String profileId, String[] selectionArgs)
    {
        long countryId = Long.parseLong(selectionArgs[0]);
        long parentId = Long.parseLong(selectionArgs[1]);
        long quotaTableId = Long.parseLong(selectionArgs[2]);
        // Only "true" gives true; "TRUE", "1" or "yes" give false.
        boolean unconditional = "true".equals(selectionArgs[3]);
        
        return repository.getUpperLevelStatus(profileId, countryId, parentId, quotaTableId, unconditional);
    }
    
    private String queryQuotaLevel(String profileId, String[] selectionArgs)
    {
        long quotaTableId = Long.parseLong(selectionArgs[0]);
        
        return repository.getQuotaLevel(profileId, quotaTableId);
    }
    
    /**
     * Arguments in order: country, table, family, uncheck flag; querySamplePointStatus uses the
     * same layout.
     */
    private String queryQuotaCompleteDefinitionAndProgress(String profileId, String[] selectionArgs)
    {
        long countryId = Long.parseLong(selectionArgs[0]);
        long quotaTableId = Long.parseLong(selectionArgs[1]);
        long quotaFamilyId = Long.parseLong(selectionArgs[2]);
        boolean valueUncheck = "true".equals(selectionArgs[3]);
        
        return repository.getQuotaCompleteDefinitionAndProgress(profileId, countryId, quotaTableId, quotaFamilyId, valueUncheck);
    }
    
    private String querySamplePointStatus(String profileId, String[] selectionArgs)
    {
        long countryId = Long.parseLong(selectionArgs[0]);
        long quotaTableId = Long.parseLong(selectionArgs[1]);
        long quotaFamilyId = Long.parseLong(selectionArgs[2]);
        boolean valueUncheck = "true".equals(selectionArgs[3]);
        
        return repository.getSamplePointStatus(profileId, countryId, quotaTableId, quotaFamilyId, valueUncheck);
    }
    
    /**
     * Unlike the other helpers, the order here is table, family, country, then an optional locale
     * and foreign context.
     */
    private String queryQuotaStatus(String profileId, String[] selectionArgs)
    {
        long quotaTableId = Long.parseLong(selectionArgs[0]);
        long quotaFamilyId = Long.parseLong(selectionArgs[1]);
        long countryId = Long.parseLong(selectionArgs[2]);
        // Example: "42" gives 42L and "undefined" gives null; any other non-numeric text throws.
        Long localeId = ("null".equals(selectionArgs[3]) || "undefined".equals(selectionArgs[3])) ? null
                : Long.parseLong(selectionArgs[3]);
        // Here "null" and "undefined" map to a null foreign context, unlike in queryQuotaCell and
        // addToQuotaMatchesNotSynced, which pass the text through.
        String foreignContext = ("null".equals(selectionArgs[4]) || "undefined".equals(selectionArgs[4])) ? null
                : selectionArgs[4];
        
        return repository.getQuotaStatus(
                profileId,
                quotaTableId,
                quotaFamilyId,
                countryId,
                localeId,
                foreignContext);
    }
    
    private String queryQuotaCellStatus(String profileId, String[] selectionArgs)
    {
        // The table id sits at index 1, and index 0 is passed through unparsed.
        long quotaTableId = Long.parseLong(selectionArgs[1]);
        
        return repository.getQuotaCellStatus(
                profileId,
                selectionArgs[0],
                quotaTableId);
    }
    
    private String queryQuotaCell(String profileId, String[] selectionArgs)
    {
        long quotaTableId = Long.parseLong(selectionArgs[0]);
        long quotaFamilyId = Long.parseLong(selectionArgs[1]);
        String foreignContext = selectionArgs[2];
        // The category name also becomes null for "current", while the foreign context at index 2
        // is passed as is.
        String catName = ("undefined".equals(selectionArgs[3]) || "null".equals(selectionArgs[3]) || "current"
                .equals(selectionArgs[3])) ? null : selectionArgs[3];
        
        return repository.getQuotaCell(
                profileId,
                quotaTableId,
                quotaFamilyId,
                foreignContext,
                catName);
    }
    
    private String queryFamilies(String profileId, String[] selectionArgs)
    {
        long countryId = Long.parseLong(selectionArgs[0]);
        
        return repository.getFamilies(
                profileId,
                countryId);
    }
    
    private String queryQuotaTable(String profileId, String[] selectionArgs)
    {
        String questionName = selectionArgs[0];
        Long localeId = ("null".equals(selectionArgs[1]) || "undefined".equals(selectionArgs[1])) ? null
                : Long.parseLong(selectionArgs[1]);
        // The parent table id has no null mapping, so it must be numeric.
        long parentQuotaTableId = Long.parseLong(selectionArgs[2]);
        
        return repository.getQuotaTable(
                profileId,
                questionName,
                localeId,
                parentQuotaTableId);
    }
    
    private String queryQuotaTables(String profileId, String[] selectionArgs)
    {
        String questionName = selectionArgs[0];
        Long localeId = ("null".equals(selectionArgs[1]) || "undefined".equals(selectionArgs[1])) ? null
                : Long.parseLong(selectionArgs[1]);
        
        return repository.getQuotaTables(
                profileId,
                questionName,
                localeId);
    }
    
    /**
     * Write operation with six arguments: the ids stay unparsed strings and index 4 is the flag.
     * It returns nothing, so query's cursor holds null.
     */
    private void addToQuotaMatchesNotSynced(String profileId, String[] selectionArgs)
    {
        String quota_table_id = selectionArgs[0];
        String quota_family_id = selectionArgs[1];
        String quota_value_id = selectionArgs[2];
        String legacy_quota_matches_id = selectionArgs[3];
        boolean value = "true".equals(selectionArgs[4]);
        String foreign_context = selectionArgs[5];
        
        repository.addToQuotaMatchesNotSynced(
                profileId,
                quota_table_id,
                quota_family_id,
                quota_value_id,
                legacy_quota_matches_id,
                value,
                foreign_context);
    }
    
    /**
     * Only query is implemented; delete, update, insert and getType return 0 or null without
     * acting.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
    
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }
    
    @Override
    public boolean onCreate()
    {
        // Does no setup; the repository comes from the field initializer.
        return false;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String result = null;
        Long localeId;
        
        // For every case, selection supplies the first repository argument, which the helpers call
        // profileId.
        switch(uriMatcher.match(uri))
        {
            case 1:
            {
                // Case 1 reads no selectionArgs, so they may be null for this path.
                result = repository.getVersion(selection);
                break;
            }
            case 2:
            {
                // The same "null"/"undefined" rule as in the helpers, written inverted: anything
                // else is parsed.
                localeId = !"null".equals(selectionArgs[2]) && !"undefined".equals(selectionArgs[2]) ? Long
                        .parseLong(selectionArgs[2]) : null;
                
                // Argument layout: [0] numeric, [1] passed as text, [2] locale id.
                result = repository.getReportData(selection, Long.parseLong(selectionArgs[0]), selectionArgs[1], localeId);
                break;
            }
            case 3:
            {
                String familyId = selectionArgs[0];
                String lqid = selectionArgs[1];
                String cat = selectionArgs[2];
                String orderId = selectionArgs[3];
                boolean uncheck = "true".equals(selectionArgs[4]);
                // Write only; result stays null.
                repository.addToComplitionTargetsLocal(selection, familyId, lqid, cat, orderId, uncheck);
                break;
            }
            case 4:
            {
                // Here the locale is at index 1 and the numeric argument at index 0.
                localeId = !"null".equals(selectionArgs[1]) && !"undefined".equals(selectionArgs[1]) ? Long
                        .parseLong(selectionArgs[1]) : null;
                
                result = repository.getStructureForSave(selection, Long.parseLong(selectionArgs[0]), localeId);
                break;
            }
            case 5:
            {
                addToQuotaMatchesNotSynced(selection, selectionArgs);
                break;
            }
            case 6:
            {
                result = queryQuotaTables(selection, selectionArgs);
                break;
            }
            case 7:
            {
                result = queryQuotaTable(selection, selectionArgs);
                break;
            }
            case 8:
            {
                result = queryFamilies(selection, selectionArgs);
                break;
            }
            case 9:
            {
                result = queryQuotaCell(selection, selectionArgs);
                break;
            }
            case 10:
            {
                result = queryQuotaCellStatus(selection, selectionArgs);
                break;
            }
            case 11:
            {
                result = queryQuotaStatus(selection, selectionArgs);
                break;
            }
            case 12:
            {
                result = querySamplePointStatus(selection, selectionArgs);
                break;
            }
            case 13:
            {
                result = queryQuotaCompleteDefinitionAndProgress(selection, selectionArgs);
                break;
            }
            case 14:
            {
                result = queryQuotaLevel(selection, selectionArgs);
                break;
            }
            case 15:
            {
                result = queryUpperLevelStatus(selection, selectionArgs);
                break;
            }
            default:
            {
                // Unknown paths are not rejected; they yield a cursor over null.
                break;
            }
        }
        // SingleValueCursor wraps the result string, null included, so every path returns a
        // cursor.
        return new SingleValueCursor(result);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
