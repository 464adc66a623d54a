/*
 * Reads every file ending in .json from the repository's econfig/schemas folder and turns each
 * JSON schema into SQL text for one table, named after the file. The constructor does all the work
 * up front, so the getters only hand out finished maps. For each file the properties of the
 * schema's "properties" object become columns: each adds a line to a CREATE TABLE IF NOT EXISTS
 * statement, a name and a ? to an INSERT, and an entry in a column-to-source map. When a property
 * is marked as primary, an upsert (INSERT ... ON CONFLICT ... DO UPDATE) is built from the same
 * columns.
 */
package com.elvonex.jira;

import com.core.aiv.GetBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

public class SchemaJira {
	
	private static final String SCHEMA_FOLDER = "/schemas";
	private Connection connection;
	/**
	 * Table name to CREATE statement, in the order the files were listed; File.listFiles does not
	 * promise any particular order.
	 */
	public Map<String,String> createQueries; 
	private Map<String,String> insertQueries; 
	private Map<String,String> mergeQueries; 
	/**
	 * Table name to (column to source) map, in property order, which is also the order of the ?
	 * placeholders in both INSERT and upsert text.
	 */
	private Map<String,LinkedHashMap<String, String>> tableFields;
	
	/**
	 * Everything is built here, and an IOException from reading any schema file aborts
	 * construction.
	 */
	public SchemaJira(Connection connection) throws SQLException, IOException{
		this.connection=connection;
		this.createQueries=new LinkedHashMap<>();
		this.insertQueries=new LinkedHashMap<>();
		this.mergeQueries=new LinkedHashMap<>();
		this.tableFields=new LinkedHashMap<>();
		generateQueries();
		
	}
	private void generateQueries() throws IOException {
		String directoryPath = GetBean.REPOSITORYLOCATION_PATH+"/econfig/schemas/";
		File directory = new File(directoryPath);
		// The folder must exist and be readable: otherwise listFiles returns null and the for loop
		// throws NullPointerException. The suffix match is case-sensitive.
		File[] filesList = directory.listFiles((dir, name) -> name.endsWith(".json"));
		for(File schemaFile:filesList) {
			Resource schemaResource=new FileSystemResource(schemaFile);
			String schemaJson = new String(FileCopyUtils.copyToByteArray(schemaResource.getInputStream()), StandardCharsets.UTF_8);
			Gson gson = new Gson();
			  JsonObject schemaObject = gson.fromJson(schemaJson, JsonObject.class);
			  // Gson's JsonObject keeps keys in document order, which fixes the column order for
			  // every statement built below.
			  JsonObject propertiesObject = schemaObject.getAsJsonObject("properties");
			    LinkedHashMap<String,String> tableColumns=new LinkedHashMap<>();
			    // Table name is the file name up to its first dot, e.g. "issues.v2.json" gives
			    // "issues".
			    String tableName=schemaResource.getFilename().substring(0, schemaResource.getFilename().indexOf('.'));
			    StringBuilder createQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS "+tableName+" (\n");
			    StringBuilder insertQueryBuilder = new StringBuilder("INSERT INTO "+tableName+"(");
			    StringBuilder mergeQueryBuilder = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
			    
			  	boolean isPrimaryKeyId=false;
			    boolean hasIdColumn = false;
			    boolean hasPrimaryKey =false;
			    String primaryKeyColumn=null;
				for (String propName : propertiesObject.keySet()) {
					String dataType="VARCHAR(255)";
			        JsonObject propObject = propertiesObject.getAsJsonObject(propName);
			        // A missing "type" counts as "string". toString() keeps JSON quotes, which are
			        // stripped; an array type such as ["null","integer"] becomes [null,integer],
			        // matches no case and stays VARCHAR(255).
			        String type = propObject.get("type")!=null?propObject.get("type").toString().replace("\"", ""):"string";
			        // Mapping: integer to INTEGER, number to FLOAT, boolean to BOOLEAN NULL,
			        // object and array to TEXT NULL, anything else to VARCHAR(255).
			        switch (type) {
			        case "string":
			            break;
			        case "integer":
			            dataType="INTEGER";
			            break;
			        case "number":
			        	dataType="FLOAT";
			        	break;
			        case "boolean":
			        	dataType="BOOLEAN NULL";
			        	break;
		        	case "object":
		        	case "array":
			        	dataType="TEXT NULL";
			        	break;
			        default:
			            break;
			            }
			        // "set":"primary" marks a key column. Each such property gets PRIMARY KEY in
			        // the CREATE text, and primaryKeyColumn holds the last one seen.
			        if(propObject.has("set") && propObject.get("set").getAsString().equals("primary")) {
			        	createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" PRIMARY KEY").append(",\n");
							primaryKeyColumn=propName;
			        }else {
				        // A type array whose first entry is "null" (any case) adds DEFAULT NULL,
				        // e.g. "  assignee VARCHAR(255) DEFAULT NULL,".
				        if (propObject.has("type") && propObject.get("type").isJsonArray() &&
				                propObject.getAsJsonArray("type").get(0).getAsString().equalsIgnoreCase("null")) {
					        createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" ").append("DEFAULT NULL").append(",\n");
				        } else {
				        	createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(",\n");
				        }
			        }
			        insertQueryBuilder.append(propName).append(",");			
			        // Source is "customname::location" when custom is true and location exists
			        // (customname is then required), the bare location when custom is absent or
			        // false, and null when there is no location.
			        tableColumns.put(propName,propObject.has("location") && propObject.has("custom") && propObject.get("custom").getAsBoolean()?propObject.get("customname").getAsString()+"::"+propObject.get("location").getAsString():(propObject.has("location") && (!propObject.has("custom") || !propObject.get("custom").getAsBoolean())?propObject.get("location").getAsString():null));
			    }
				// Tables without a primary property get no entry in mergeQueries.
				if (primaryKeyColumn != null) {
					String finalPrimaryKeyColumn = primaryKeyColumn;
					mergeQueryBuilder.append(String.join(", ", tableColumns.keySet()));
					mergeQueryBuilder.append(") VALUES (");
					// There is one ? per column, in key order, so callers must bind values in the
					// order of getTableFields().get(table).
					mergeQueryBuilder.append(String.join(", ", Collections.nCopies(tableColumns.size(), "?")));
					// ON CONFLICT with EXCLUDED is PostgreSQL upsert syntax; the key column is
					// left out of the SET list.
					mergeQueryBuilder.append(") ON CONFLICT (").append(primaryKeyColumn).append(") DO UPDATE SET ");
					mergeQueryBuilder.append(tableColumns.keySet().stream().filter(col -> !col.equals(finalPrimaryKeyColumn))
						        .map(col -> {
						            // An "updated" column is replaced only when the incoming row
						            // is newer. Every other column takes the incoming value
						            // unconditionally.
						            if (col.equals("updated")) {
						                return col + " = CASE WHEN " + tableName + ".updated < EXCLUDED.updated THEN EXCLUDED." + col +
						                        " ELSE " + tableName + "." + col + " END";
						            } else {
						                return col + " = EXCLUDED." + col;
						            }
						        })
						        .collect(Collectors.joining(", ")));
					mergeQueryBuilder.append(";");
					mergeQueries.put(tableName, mergeQueryBuilder.toString());
				}

			    // Remove the last comma and newline
			    createQueryBuilder.replace(createQueryBuilder.length() - 2, createQueryBuilder.length(), "");
			    // Only the trailing ",\n" after the last column was removed, so at least one
			    // property is assumed.
			    createQueryBuilder.append(");");
			    this.createQueries.put(tableName,createQueryBuilder.toString());
			    // Drops the comma after the last column name.
			    insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), "");
			    insertQueryBuilder.append(") Values(");
			    for(Map.Entry<String, String> e:tableColumns.entrySet()) {
			    	insertQueryBuilder.append("?,");
			    }
			    // The last comma becomes a space, e.g. three columns give "INSERT INTO t(a,b,c)
			    // Values(?,?,? );".
			    insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), " ");
			    insertQueryBuilder.append(");");
			    this.insertQueries.put(tableName,insertQueryBuilder.toString());
			    this.tableFields.put(tableName,tableColumns);
			    
			    
		}
	}
	/**
	 * These getters return the internal maps themselves, not copies, so changes made by a caller
	 * are seen here.
	 */
	public Map<String, String> getMergeQueries() {
		return mergeQueries;
	}
	public Map<String, String> getInsertQueries() {
		return insertQueries;
	}
	public Map<String, LinkedHashMap<String, String>> getTableFields() {
		return tableFields;
	}

	
	}
