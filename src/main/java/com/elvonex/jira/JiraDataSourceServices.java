/*
 * Copies data from a remote API into a department's database by walking a tree of named relations
 * read from jirarest.properties. fetchAndInsertData goes through a top-level sequence of names,
 * gets each name's count and pages through JiraGetData, and stores each page with insertData on a
 * full update or mergeData otherwise. The ids returned by the store are handed to iterJSONArray,
 * which puts them into child URL templates and recurses one level down the relation tree. A shared
 * alreadyCalled list stops the top-level loop from fetching a name again. On a full update much of
 * the work runs on a 20-thread pool whose futures are awaited before returning, and
 * interruptmethod sets a flag the loops check and cancels tasks still pending.
 */
package com.elvonex.jira;

import com.aivhub.logs.AuditLoggerUtil;
import com.core.aiv.GetBean;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class JiraDataSourceServices implements Serializable {

	private String lastUpdatedTimestamp;
/**
 * Relation names fetched with one request per parent id, asking for up to 1000 records from offset
 * 0, and stored without descending into child relations.
 */
String projects[]={"PROJECT_AVATARS","PROJECT_PERMISSION_SCHEMES","PROJECT_EMAIL","WORKFLOW_SCHEME_PROJECT_ASSOCIATIONS"};
/**
 * Extra-sequence names that are always fetched with a single request on the pool, in both full and
 * incremental mode.
 */
String config[]={"APPLICATION_ROLES","JQL","SERVER_INFO"};
/**
 * Shared by every run; the finally block of fetchAndInsertData shuts it down and the next run
 * recreates it before submitting work.
 */
ExecutorService exec = Executors.newFixedThreadPool(20);
	/**
	 * Holds every task submitted to exec, so fetchAndInsertData can wait on them and
	 * interruptmethod can cancel them.
	 */
	final List<Future> futures = new ArrayList<Future>();
	
	/**
	 * Volatile because interruptmethod sets it from another thread while the loops here and the
	 * pool tasks read it; reset to false when a run ends.
	 */
	volatile boolean interrupted = false;
	/**
	 * Table names from the objTables property; contains(lower-cased name) is passed as a flag to
	 * insertData and mergeData, and it must be set before any lookup in a run.
	 */
	List<String> objTables=null;

	/**
	 * Set per run from the fullUpdate entry; it selects insertData over mergeData, the full
	 * relation tree and sequence, and pool execution for issues and project sub-resources.
	 */
	boolean fullUpdate = false;
	
	 /**
	  * Processes one level of the relation tree: for each parent id and each child name, takes the
	  * child's URL template from p with {paramId} replaced by the id, stores the data and, when
	  * the store returns ids, recurses with those ids, the child's own keys as the next
	  * innerRelation and the current level's object as relations. For example, parent ids [10, 11]
	  * with child X fetch X's template for 10, then for 11. Any exception is logged and rethrown
	  * as a RuntimeException.
	  */
	 public void iterJSONArray(final List<String> innerRelation,final List<String> alreadyCalled,final List<String> parentParams,
	final JiraGetData gd,final Properties p,final JSONObject relations,final String parent,final String deptCode,final String traceid){
		 try {
		  int q=0;
		  // Collects grandchild names whose parent returned no records, so they can be marked as
		  // called later; synchronized because pool tasks add to it too.
		  List<String> call=Collections.synchronizedList(new ArrayList<String>());
		  int totalIssues=0;
	        for (final String param : parentParams) {
	        	if (interrupted)
	    			return;
	            for (int i = 0; i < innerRelation.size() && !interrupted; i++) {
	            	final String str=innerRelation.get(i).toString();
	            		if (str.equalsIgnoreCase("ISSUES")) {
	            			if (fullUpdate) {
	            			      		// On a full update, each parent id's issues are fetched
	            			      		// and stored on the pool; the future is recorded so
	            			      		// fetchAndInsertData can wait on it.
	            			      		Future<?> future = exec.submit(new Runnable() {
		    	        				@Override
		    	        				public void run(){
		    	        			try {
		    	        				List<String> params = null;
		    	            			int counts=gd.getCountsJiraData(p.get(str).toString().replace("{paramId}", param),str,deptCode,traceid);
		    	            			if (counts >0) {
		    		    	            	// Requests pages of 100 from offset y, so a count of
		    		    	            	// 250 gives offsets 0, 100 and 200; the loop stops
		    		    	            	// early once interrupted is set.
		    		    	            	for (int y=0; y <counts && !interrupted; y=y+100) {
		    		    	            			String resp = gd.getAllJiraData(p.get(str).toString().replace("{paramId}", param), y, 100,deptCode,traceid);
		    		                    
		    		    	            			// Pages are stored only when the current level's
		    		    	            			// object lists this name; its keys are the next
		    		    	            			// level's relation names.
		    		    	            			if (relations.getJSONObject(parent).has(str)) {
		    		    	            				List<String> item = Lists.newArrayList(
		    		    									relations.getJSONObject(parent).getJSONObject(str).keys());
		    		    	            			// item.size() > 0 passes the name itself as the
		    		    	            			// parent marker only when child relations exist,
		    		    	            			// otherwise null.
		    		    	            			params = gd.insertData(resp, str.toLowerCase(),item,
		    		    										item.size() > 0 ? str : null,
		    		    										relations.getJSONObject(parent).getJSONObject(str), p,objTables.contains(str.toLowerCase()),null,deptCode,traceid);
		    		    	            			if (params.size() > 0) {
		    		    	            				if (!str.equalsIgnoreCase("ISSUES") && item instanceof List) 
		    		    	            				{
		    		    	            					iterJSONArray(item, alreadyCalled, params, gd, p,
		    		    	            						relations.getJSONObject(parent),str,deptCode,traceid);
		    		    	            				} else if (item instanceof Object) {
		    		    	                           
		    		    	            				}
		    
		    		    	            			}
		    		    	            			}
		    		    	            	}
		    	            			}  else {
		    									// With no records, the child relation names are
		    									// queued in call so the final bookkeeping marks them
		    									// as already processed.
		    									List<String>c = Lists.newArrayList(
		   	        								relations.getJSONObject(parent).getJSONObject(str).keys()).stream()
		   	        								.filter(o -> !call.contains(o)).map(k -> k).collect(Collectors.toList());
		   	        				
		   	        							call.addAll(c);
		    	            		}
		    	            			} catch (Exception e) {
		    	            	AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,  e.getMessage(),traceid, deptCode,e);	     
		    	            			}
		    	        				}
		    	        			});
		      				  futures.add(future);  
	            			} else {
	            			// Incremental mode does the same count and paging on the calling
	            			// thread and merges each page instead of inserting it.
	            			int counts=gd.getCountsJiraData(p.get(str).toString().replace("{paramId}", param),str,deptCode,traceid);
	            			if (counts >0) {
	    	            	for (int y=0; y <counts && !interrupted; y=y+100) {
		    	            			String resp = gd.getAllJiraData(p.get(str).toString().replace("{paramId}", param), y, 100,deptCode,traceid);
		    	            			List<String> params = null;
		    	            			if (relations.getJSONObject(parent).has(str)) {
		    	            				List<String> item = Lists.newArrayList(
		    									relations.getJSONObject(parent).getJSONObject(str).keys());
		    	            			 params = gd.mergeData(resp, str.toLowerCase(),
		    										item, item.size() > 0 ? str : null,
		    										relations.getJSONObject(parent).getJSONObject(str), p,objTables.contains(str.toLowerCase()),null,deptCode,traceid);
		    	            			if (params.size() > 0) {
		    	            				if (!str.equalsIgnoreCase("ISSUES") && item instanceof List) 
		    	            				{
		    	            					iterJSONArray(item, alreadyCalled, params, gd, p,
		    	            						relations.getJSONObject(parent),str,deptCode,traceid);
		    	            				} else if (item instanceof Object) {
		    	                           
		    	            				} else {
		    	            					params = gd.mergeData(resp, str.toLowerCase(),
		    										item, item.size() > 0 ? str : null,
		    										relations.getJSONObject(parent).getJSONObject(str), p,objTables.contains(str.toLowerCase()),null,deptCode,traceid);
		    	            				}
		    	            			}
		    	            			}
		    	            		
	    	            			}
	    	            			
			            			}
	            				else {
        									List<String>c = Lists.newArrayList(
   	        								relations.getJSONObject(parent).getJSONObject(str).keys()).stream()
   	        								.filter(o -> !call.contains(o)).map(k -> k).collect(Collectors.toList());
   	        				
   	        							call.addAll(c);
	            						}
	            			}
	            		} else if (Arrays.stream(projects).anyMatch(x->x.equalsIgnoreCase(str))) {
	            				if (fullUpdate) {
		        				Future<?> future = exec.submit(new Runnable() {
		        				@Override
		        				public void run(){
		        					String resp = gd.getAllJiraData(p.get(str).toString().replace("{paramId}", param), 0, 1000,deptCode,traceid);
			        			  gd.insertData(resp, str.toLowerCase(),null,null,null,p,objTables.contains(str.toLowerCase()),null,deptCode,traceid);
		        				}
		        				});
	        				  futures.add(future);
	            				} else {
	            					 String resp = gd.getAllJiraData(p.get(str).toString().replace("{paramId}", param), 0, 1000,deptCode,traceid);
	   	        			  gd.mergeData(resp, str.toLowerCase(),null,null,null,p,objTables.contains(str.toLowerCase()),null,deptCode,traceid);
	            				}
	            		   
	            		} else {
	            		// Any other child name is counted, paged in steps of 100, stored and
	            		// recursed into on the calling thread, in both modes.
	            		int counts = gd.getCountsJiraData(p.get(innerRelation.get(i)).toString().replace("{paramId}", param),innerRelation.get(i),deptCode,traceid);
	            		if (innerRelation.get(i).toString().equalsIgnoreCase("ISSUES")) {
	            			totalIssues+=counts;
	            		}
	            		if (counts > 0) {
	            			for (int y = 0; y < counts && !interrupted; y = y + 100) {
	            				String resp = gd.getAllJiraData(p.get(innerRelation.get(i)).toString().replace("{paramId}", param), y, 100,deptCode,traceid);
	            				// board issues carry no board reference, so the board id is added to the response object
	            				if (innerRelation.get(i).toString().equalsIgnoreCase("BOARD_ISSUES")) {
	            					resp=new StringBuilder(resp).insert(resp.indexOf("{")+1, "\"boardId\" : "+param+", ").toString();
	            				}
	            				if (relations.getJSONObject(parent).has(innerRelation.get(i).toString())) {
	            					List<String> item = Lists.newArrayList(relations.getJSONObject(parent)
	            							.getJSONObject(innerRelation.get(i).toString()).keys());
	            					List<String> params;
	            					// A full update inserts and an incremental one merges; the
	            					// returned ids become the parentParams of the recursive call
	            					// for this child's own relations.
	            					if (fullUpdate) 
	            				         params = gd.insertData(resp, innerRelation.get(i).toString().toLowerCase(), item,
	            								item.size() > 0 ? innerRelation.get(i).toString() : null,
	            								relations.getJSONObject(parent).getJSONObject(innerRelation.get(i).toString()), p,
	            		          					objTables.contains(innerRelation.get(i).toString().toLowerCase()),null,deptCode,traceid);
	            					 else {
	            						 params = gd.mergeData(resp, innerRelation.get(i).toString().toLowerCase(), item,
		            								item.size() > 0 ? innerRelation.get(i).toString() : null,
		            								relations.getJSONObject(parent).getJSONObject(innerRelation.get(i).toString()), p,
		            		          					objTables.contains(innerRelation.get(i).toString().toLowerCase()),null,deptCode,traceid);
	            					 }
	            					  // The recursion uses relations.getJSONObject(parent) as the
	            					  // next level's relations and this name as the next parent,
	            					  // so each call goes one level deeper into the tree.
	            					  if (params!=null && params.size() > 0) {
	            						if (!innerRelation.get(i).toString().equalsIgnoreCase("ISSUES") && item instanceof List)
	            							iterJSONArray(item, alreadyCalled, params, gd, p, relations.getJSONObject(parent),
	            									innerRelation.get(i).toString(),deptCode,traceid);
	            						else if (item instanceof Object) {

	            						}

									}
	            				}
								
	            			}
						} else {
							// Same bookkeeping as for issues: for a child with a count of zero,
							// its own child names are queued.
							List<String> c = Lists
									.newArrayList(
											relations.getJSONObject(parent).getJSONObject(innerRelation.get(i).toString()).keys())
									.stream().filter(o -> !call.contains(o)).map(k -> k).collect(Collectors.toList());

							call.addAll(c);

	            		}
	            	}
	            }
	            // q counts finished parent ids so the bookkeeping below runs once, after the last
	            // id.
	            q++;
	            if (q==parentParams.size()) {
	            // Marks as processed the names queued in call and every name at this level, so the
	            // top-level loop in fetchAndInsertData skips them.
	            alreadyCalled.addAll(call);
	            // Under PROJECTS two more names are also marked, so the top-level sequence does
	            // not fetch them on their own.
	            if (parent.equalsIgnoreCase("PROJECTS")) {
	            	alreadyCalled.add("ISSUE_COMMENTS");
	            	alreadyCalled.add("WORKFLOW_TRANSITION_PROPERTIES");
	            }
	            // Only names not yet present are added, trimmed; for innerRelation [A, B] with A
	            // already present, only B is added.
	            alreadyCalled.addAll(IntStream.range(0, innerRelation.size()).filter(o->!alreadyCalled.contains(innerRelation.get(o))).mapToObj(k -> {
						return innerRelation.get(k).trim();
					}).collect(Collectors.toList()));
	            }
	            
	        }
		 } catch (Exception e) {
        	// Rethrowing makes a failure in a recursive call abort the calling level and, at the
        	// top, reach fetchAndInsertData's handler, which returns -1.
        	AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,  e.getMessage(),traceid, deptCode,e);							  
        	throw new RuntimeException(e);
          	
		 }
	
	    }


		/**
		 * Runs one full or incremental copy for a department. It needs the data entries domain and
		 * api_token, plus an optional fullUpdate whose string form is parsed as a boolean, with a
		 * missing entry meaning false. Returns 1 when the walk finishes, even if pool tasks failed
		 * and were only logged, and -1 after logging any other exception.
		 */
		public int fetchAndInsertData(Map<String, Object> data,String owner,String clientId,String deptCode,String traceid) {

	

			  Connection conn=null;
			  try {
				  
							AuditLoggerUtil.log(7, 1, JiraDataSourceServices.class,  "Start for department "+deptCode+" at "+new Date(),traceid, deptCode, null);
							
	            	 // The finally block shuts the pool down after each run, so a new one is
	            	 // created here for this run.
	            	 if (exec.isShutdown())
	            		 exec = Executors.newFixedThreadPool(20);
	            	 // The connection comes from the Spring bean named Jira_ plus deptCode, is
	            	 // handed to JiraGetData, and is closed in the finally block.
	            	 conn=((DataSource)GetBean.context.getBean("Jira_" + deptCode)).getConnection();
		             // p holds URL templates keyed by relation name, plus the relations, sequence
		             // and objTables settings read below.
		             Properties p = PropertiesLoaderUtils
								.loadProperties(new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH+"/econfig/jirarest.properties"));
	              fullUpdate = Boolean.parseBoolean(data.containsKey("fullUpdate")?data.get("fullUpdate").toString():"false");

		               		
	            JiraGetData gd=new JiraGetData(conn,data.get("domain").toString(),clientId,data.get("api_token").toString(),Boolean.parseBoolean(data.containsKey("fullUpdate")?data.get("fullUpdate").toString():"false"),deptCode,traceid);
   
	                  // Full updates use the relations and sequence properties, incremental ones
	                  // use updateRelations and updateSequence; extra_sequence is used in both
	                  // modes.
	                  JSONObject relations=fullUpdate? new JSONObject(p.get("relations").toString()):new JSONObject(p.get("updateRelations").toString());
	                         JSONArray seq=fullUpdate? new JSONArray(p.get("sequence").toString()):new JSONArray(p.get("updateSequence").toString());
	                         JSONArray seq1=new JSONArray(p.get("extra_sequence").toString());
	                         
	                         // Split on commas only, so entries match lower-cased relation names
	                         // exactly as written.
	                         objTables=Arrays.asList(p.get("objTables").toString().split(","));

						// Shared with every iterJSONArray call; names in it are skipped by the
						// loop below.
						List<String> alreadyCalled=new ArrayList<String>();
				         for (int f=0; f<seq.length() && !interrupted;f++) {
				        	 String s=seq.getString(f);
		        		 if (!alreadyCalled.contains(s)) {
		        				alreadyCalled.add(s.trim());
		        				AuditLoggerUtil.log(7, 1, JiraDataSourceServices.class,  "Calling for "+p.get(s),traceid, deptCode, null);
		        		       int counts=gd.getCountsJiraData(p.get(s).toString(),s,deptCode,traceid);
		        		       if (counts > 0) {  
		        		       for (int y=0; y <counts && !interrupted; y=y+100) {
		                			String resp=gd.getAllJiraData(p.get(s).toString(),y,100,deptCode,traceid);
		                			if (resp!=null) {
		                				// Every sequence name needs an object in relations,
		                				// otherwise getJSONObject throws and the run returns -1;
		                				// the object's keys are the child relation names.
		                				List<String> item=Lists.newArrayList(relations.getJSONObject(s).keys());
		                				List<String> params = null;
		                   	// Names containing AVATAR are inserted into the avatars table, without
		                   	// child relations, in both modes.
		                   	if (s.contains("AVATAR")) {
		               			  params=gd.insertData(resp, "avatars",null,null,relations,p,objTables.contains("avatars"),null,deptCode,traceid);
		               		 }else if (fullUpdate) {
		                			 params=gd.insertData(resp, s.toLowerCase(),item,item.size()>0?s:null,relations,p,objTables.contains(s.toLowerCase()),null,deptCode,traceid);
		                			}
		                			 else {
		                				 params=gd.mergeData(resp, s.toLowerCase(),item,item.size()>0?s:null,relations,p,objTables.contains(s.toLowerCase()),null,deptCode,traceid);
		                			 }
		                			    // Returned ids drive the recursion into child relations,
		                			    // with relations as the root object and s as the parent.
		                			    if (params.size() >0) {
		                			    	
		                			    	if (item  instanceof List) {
    	            							iterJSONArray(item,alreadyCalled,params,gd,p,relations,s,deptCode,traceid);
    	            						} 
		                			    	
		                			    } else if (params.size() == 0 && item.size() > 0) {
		                			    	// No ids but known children: the children are marked
		                			    	// as called so the top-level loop does not fetch them
		                			    	// without a parent id.
		                			    	JSONArray jsonArray=new JSONArray(item);
    	            						alreadyCalled.addAll(IntStream.range(0, jsonArray.length()).mapToObj(i -> {
												try {
													return jsonArray.getString(i);
												} catch (JSONException e1) {
													e1.printStackTrace();
												}
												return null;
											}).collect(Collectors.toList()));
		                			    	
		                			    }
		                			}
		                		}
		                		} else {
		                			// A count of zero marks the children as called for the same
		                			// reason.
		                			alreadyCalled.addAll(Lists.newArrayList(relations.getJSONObject(s).keys()));

		                		}
				        	 
				         }
               	}
				         
				         
				         
				         // The extra sequence runs after the main walk: ScrumBoards is skipped,
				         // avatar names are fetched in one request, names in config always run on
				         // the pool, and the rest are paged like the main sequence.
				         for (int f=0; f<seq1.length();f++) {
				        	 if (!seq1.get(f).toString().equals("ScrumBoards")) {				        	 
				        	 if (seq1.get(f).toString().contains("AVATAR")) {
				        		 final String p1=seq1.get(f).toString();
				        		 // On a full update, avatar data is inserted on the pool;
				        		 // otherwise it is merged inline.
				        		 if ( fullUpdate) {
					        		    Future<?> future = exec.submit(new Runnable() {
									        @Override
									        public void run(){
						        	 String resp=gd.getAllJiraData(p.get(p1).toString(),0,0,deptCode,traceid);
					                			  gd.insertData(resp, "avatars",null,null,relations,p,objTables.contains("avatars"),null,deptCode,traceid);
					             				}
									    });
					        		    futures.add(future);
					        	 }else {
					        		 String resp=gd.getAllJiraData(p.get(p1).toString(),0,0,deptCode,traceid);
				                			  gd.mergeData(resp, "avatars",null,null,relations,p,objTables.contains("avatars"),null,deptCode,traceid);
					       
					        	 }
				        	 } else {
				        		 final String p1=seq1.get(f).toString();
				        		 if (Arrays.stream(config).anyMatch(x->x.equalsIgnoreCase(p1))) {
				        			 Future<?> future = exec.submit(new Runnable() {
									        @Override
									        public void run(){
						        	 String resp=gd.getAllJiraData(p.get(p1).toString(),0,0,deptCode,traceid);            
							                	 if (fullUpdate) {
							                			  gd.insertData(resp,p1.toLowerCase(),null,null,relations,p,objTables.contains(p1.toLowerCase()),null,deptCode,traceid);
						             } else {
						              				 gd.mergeData(resp,p1.toLowerCase(),null,null,relations,p,objTables.contains(p1.toLowerCase()),null,deptCode,traceid);
						              			 
						              		 }
					                	 }
				        			 	 });
				        			 futures.add(future);
						        	
				        		 } else {
				        			 // Other names are paged in steps of 100 and stored without
				        			 // child relations, on the pool on a full update and inline
				        			 // otherwise.
				        			 if (fullUpdate) {
					        			 Future<?> future = exec.submit(new Runnable() {
											        @Override
											        public void run(){
								        	int counts=gd.getCountsJiraData(p.get(p1).toString(),p1,deptCode,traceid);  
								                			if (counts >0) {
								                			for (int y=0; y <counts && !interrupted; y=y+100) {
								                	    		 String resp=gd.getAllJiraData(p.get(p1).toString(),y,100,deptCode,traceid);            
								             					  gd.insertData(resp,p1.toLowerCase(),null,null,relations,p,objTables.contains(p1.toLowerCase()),null,deptCode,traceid);
								             						}
								                			}
							                	 }
								        	 });
						        		 futures.add(future);
				        			 } else {
				        				 int counts=gd.getCountsJiraData(p.get(p1).toString(),p1,deptCode,traceid);  
							                			if (counts >0) {
							                			for (int y=0; y <counts && !interrupted; y=y+100) {
							                	    		 String resp=gd.getAllJiraData(p.get(p1).toString(),y,100,deptCode,traceid);            
							             					  gd.mergeData(resp,p1.toLowerCase(),null,null,relations,p,objTables.contains(p1.toLowerCase()),null,deptCode,traceid);
								             					
							             						}
							                			}
				        			 }
					        	 
				        		 }
				        	
				        	 }
				         }
				         }
				         // Waits for every submitted task so the completion log and return come
				         // after the work; a task's failure is only logged and the loop moves on.
				         for(Future<?> future:futures){
				     		try {
				     			
				     			future.get();
				     		}
				     		catch (Exception e) {
				 			       
				     			AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,  e.getMessage(),traceid, deptCode, e);
									  
				         	}
				     	}
				         AuditLoggerUtil.log(7, 1, JiraDataSourceServices.class,  "Completed for department "+deptCode+" at "+new Date(),traceid, deptCode, null);
				         
						  return 1;
		               			                                      }

		                   		              
		    catch (Exception e) {

            AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,  e.getMessage(),traceid, deptCode, e);	       
            } finally {
            	// Shutdown and the flag reset run on both success and failure, so the next call
            	// starts with a fresh pool and an uninterrupted state.
            	exec.shutdown();
            	interrupted = false;
            	try {
            		if (conn != null)
            			conn.close();
            	} catch (Exception e) {
            		AuditLoggerUtil.log(7, 2, JiraDataSourceServices.class,  e.getMessage(),traceid, deptCode, e);
            	}
            }
		return -1;
		}
		/**
		 * Sets the flag that the paging and parent loops check, then cancels with interruption
		 * each task in futures that is not yet done; work on the calling thread stops at its next
		 * flag check.
		 */
		public void interruptmethod() {
			interrupted=true;
			 for(Future<?> future:futures){
			     		try {
			     			
			     			if (!future.isDone())
			     				future.cancel(true);
			     		}
			     		catch (Exception e) {
			 			   e.printStackTrace();
			     			
			     			
			         	}
			     	}
		}

	}
