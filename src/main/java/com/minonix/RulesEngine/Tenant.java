/*
 * Holds one tenant's rule-processing state, runs the tenant's Drools rule files against its
 * unanswered social items and writes the outcomes back to the database. The constructor loads the
 * profiles, the disposition map and the attribute map once. For each profile, runRules then
 * refills the shared elements queue from the database and passes it through the profile's rules
 * file and then its NBA file. Items whose insertion fired a rule go to dumpAllRules or dumpAllNBA,
 * which turn the values set on each SocialItem into UPDATE, INSERT and DELETE statements. Each
 * database step takes its own connection from TenantAccessManager and disconnects in a finally
 * block.
 */
package com.minonix.RulesEngine;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.runtime.StatefulKnowledgeSession;

/**
 * The elements queue is overwritten for every profile. runRules therefore fetches a profile's
 * items and runs its rules and NBA passes within one loop iteration, before the next profile is
 * fetched.
 */
public class Tenant {
	/**
	 * Selector passed to readKnowledgeBase: RULES picks the profile's rules file, and any other
	 * value, NBA included, picks the NBA file.
	 */
	private static int RULES = 0;
	private static int NBA = 1;
	private Long tenantId;
	/**
	 * Keyed by tenant id and then by disposition name exactly as stored. Only this instance's
	 * tenantId key is filled, by loadTenantDisposition, and dumpDisposition reads it back.
	 */
	private Map<Long, Map<String, Disposition>> tenantsDispositions = new HashMap<Long, Map<String, Disposition>>();
	/**
	 * Keyed by the lower-cased attribute name, so dumpAttribute can match names
	 * case-insensitively.
	 */
	private Map<String, Attribute> tenantsAttributes = new HashMap<String, Attribute>();

	/**
	 * Holds only profiles with at least one rules or NBA file name longer than 5 characters.
	 */
	private List<Profile> profiles = new ArrayList<Profile>();
	/**
	 * Working set for the profile being processed. getProfileItemsFromDataBase clears and refills
	 * it, and applyRulesToProfile and applyNBAToProfile then iterate it.
	 */
	ConcurrentLinkedQueue<SocialItem> elements = new ConcurrentLinkedQueue<SocialItem>();
	/**
	 * Epoch seconds of the last long-term run. Because it starts at 0, the first runRules call
	 * takes the long-term branch.
	 */
	private Long lastTimeLongTermRulesRun = 0L;
	
	/**
	 * The loaders run in sequence, each on its own read connection. A missing driver, a null
	 * connection or an SQL failure ends only that loader, so a tenant can end up with profiles but
	 * no dispositions or attributes.
	 */
	public Tenant(Long id) {
		tenantId = id;
		loadProfiles();
		loadTenantDisposition();
		loadTenantAttributes();
	}
	
	private void loadProfiles() {
		LoggerI log = Log5jImp.getInstance();

		log.debug(" ** Loading Profiles ** ");
		try {

			// If the MySQL driver class cannot be loaded, the method returns without logging,
			// leaving profiles empty and runRules with nothing to iterate.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (java.lang.ClassNotFoundException e) {
			return;
		} 
		
		// A null connection also leaves profiles empty.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return;
		}
		
		try {
						
			// The deletionTime = 0 condition limits the load to profiles that have not been
			// deleted.
			String lvQuery = "SELECT id, name, nbaFileName,rulesFileName  FROM profiles WHERE tenantid = ? AND deletionTime = 0";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			boolean lvRules = false;
			boolean lvNba = false;
			
			while (r.next()) {
				// A failure building one profile is logged here, and the remaining rows are still
				// read.
				try {
					Profile p = new  Profile();
					lvRules = false;
					lvNba = false;
					
					p.setId(r.getString("id"));
					p.setTenantId(tenantId);
					// Set to 5 for every profile loaded here, so runRules never takes its
					// ignore-long-term branch for them.
					p.setLongTermDays(5);
					// A file name counts only if it is longer than 5 characters; a null, empty or
					// shorter name leaves that path unset. The stored path combines the startup
					// access path with the name.
					if ( (r.getString("nbaFileName") != null) && (r.getString("nbaFileName").length() > 5)) {
						p.setNba_file_path(StartupProperties.getInstance().getAccessPath(),r.getString("nbaFileName"));
						lvNba = true;
						log.debug(" **Profile loaded: " + p.getId() + " NBA rules path: " + p.getNba_file_path());
					}
					if ( (r.getString("rulesFileName") != null) && (r.getString("rulesFileName").length() > 5)) {
						p.setRules_file_path(StartupProperties.getInstance().getAccessPath(),r.getString("rulesFileName"));
						lvRules = true;
						log.debug(" **Profile loaded: " + p.getId() + " Rules path: " + p.getRules_file_path());
					}
					
					// A profile with neither file is logged by name and dropped, so runRules never
					// sees it.
					if ( (lvRules == true) ||  (lvNba == true) ) {
						profiles.add(p);
					} else {
						log.debug(" No Rules/NBA set for  profile [%s] ", r.getString("name") );
					}
					
				} catch (Exception e) {
					log.exception(e, "EXCEPTION:  Set profile data tenant [%s]", tenantId.toString());
				} 
			}
		
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:  Load profiles tenant [%s]", tenantId.toString());
			return;
		} finally {
			// Runs on both the success path and the early return in the catch above.
			odbcAccess.Disconnect();
		}
	}
	
	private void loadTenantAttributes() {
	    LoggerI log = Log5jImp.getInstance();
		// A null connection leaves tenantsAttributes empty, so every later dumpAttribute call logs
		// an invalid attribute name and writes nothing.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return;
		}
		
		// The LEFT JOIN yields a row with a null valueName for an attribute that has no values;
		// that attribute is registered with no value added for the row.
		odbcAccess.CreatePrepareStatement("SELECT attributes.NAME as attributeName ,attributes.attId as attributeId, attributesvalues.attributevalue as valueName, attributesvalues.attvalueId as valueId  from attributes  left join attributesvalues on attributes.attid = attributesvalues.attId  WHERE attributes.tenantId = ?");
		odbcAccess.SetField(1, tenantId);
		ResultSet r = odbcAccess.Select();
		
		try {
			while (r.next()) {
				// An attribute with several values produces several rows. Each later row finds the
				// Attribute created for the first row under the same lower-cased name and adds its
				// value to it.
				String attributeName = r.getString("attributeName").toLowerCase();
				String attributeId = r.getString("attributeId");
				String valueName = r.getString("valueName");
				String valueId = r.getString("valueId");
				
				Attribute attribute = tenantsAttributes.get(attributeName);
				if (attribute == null) {
					attribute =  new Attribute(attributeId, attributeName);
					tenantsAttributes.put(attributeName, attribute);
				}
				
				if (valueName != null) {
					// Value names are lower-cased because dumpAttribute lower-cases the name it
					// passes to attribute.getValue.
					attribute.addValue(valueId, valueName.toLowerCase());
				}
				
			}
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: loadAttributes");
		}
	    finally {
		      odbcAccess.Disconnect();
	    }


	}
	
	private void loadTenantDisposition() {
		LoggerI log = Log5jImp.getInstance();
		log.debug(" ** Load Tenant Dispositions ** ");
		try {

			Class.forName("com.mysql.jdbc.Driver");
		} catch (java.lang.ClassNotFoundException e) {
			return;
		} 
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return;
		}
		
		try {
						
			String lvQuery = "SELECT id,disposition,isClose FROM dispositions WHERE tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			
			// The map is registered before any row is read. dumpDisposition therefore finds it,
			// possibly empty, even when the query returns no rows or a later row read fails.
			Map<String, Disposition> lvMapDispositions = tenantsDispositions.get(tenantId);
			if (lvMapDispositions == null) {
				lvMapDispositions = new HashMap<String, Disposition>();
				tenantsDispositions.put(tenantId, lvMapDispositions);
			}
			
			
			while (r.next()) {
				try {
					Disposition lvDisposition = new  Disposition();
					
					lvDisposition.setId(r.getLong("id"));
					lvDisposition.setName(r.getString("disposition"));
					// isClose drives dumpDisposition: 1 closes the item, 0 reopens it, and any
					// other value also clears workedById.
					lvDisposition.setIsClose(r.getInt("isClose"));
					
					// Keyed by the name as stored, case-sensitively; a duplicate name replaces the
					// earlier row's disposition.
					lvMapDispositions.put(lvDisposition.getName(), lvDisposition);
					
				} catch (Exception e) {
					log.exception(e, " EXCEPTION: Load Tenant Dispositions 1 ");
				} 
			}
		
		} catch (SQLException e) {
			log.exception(e, " EXCEPTION: Load Tenant Dispositions 2");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
		
	}
	
	/**
	 * now is expected in epoch seconds, because the look-back windows below are subtracted from it
	 * in seconds. The hourly gate reads the system clock instead and does not use now.
	 */
	public void runRules(Long now) {
	    LoggerI log = Log5jImp.getInstance();

	    // Current epoch seconds, used only for the hourly gate.
	    Long longDelayTime = System.currentTimeMillis() / 1000;
	    
		// Example: with the last long-term run at 10,000 and the clock at 13,601, the difference
		// is 3,601, so this pass looks back 5 days. At 13,600 the difference is 3,600 and the pass
		// takes the 2-hour branch instead.
		if (longDelayTime - lastTimeLongTermRulesRun > 3600) {
			lastTimeLongTermRulesRun = longDelayTime;
			for (Profile currentProfile : profiles) {
				if (currentProfile.getLongTermDays() <= 0) {
					log.debug("Profile[%s]: Ignore Long term Rules [%d]",currentProfile.getId(), currentProfile.getLongTermDays());
				} else {
					log.debug("Profile[%s]: Run Long term Rules Days[%d]",currentProfile.getId(), currentProfile.getLongTermDays());
					// The look-back is fixed at 5*24*3600 = 432,000 seconds; it does not read
					// getLongTermDays.
					getProfileItemsFromDataBase(currentProfile,now - (5*24*3600) );
					if (currentProfile.getRules_file_path() != null) {
						// The fetch must come first because both passes read the queue it just
						// filled. Rules run before NBA on the same SocialItem objects, so the NBA
						// session sees any fields the rules session changed.
						applyRulesToProfile(currentProfile);
					}
					if (currentProfile.getNba_file_path() != null) {
						applyNBAToProfile(currentProfile);
					}
				}
			}
		} else {
			for (Profile currentProfile : profiles) {
				// Short window of 2*3600 = 7,200 seconds: for now = 1,000,000 it fetches items
				// with startTime >= 992,800.
				getProfileItemsFromDataBase(currentProfile, now - (2*3600));
				if (currentProfile.getRules_file_path() != null) {
					applyRulesToProfile(currentProfile);
				}
				if (currentProfile.getNba_file_path() != null) {
					applyNBAToProfile(currentProfile);
				}
			}
		}
		
		
	}

	private void applyRulesToProfile(Profile profile) {
	    LoggerI log = Log5jImp.getInstance();

	    log.debug("Profile[%s]: Apply Rules to Profile", profile.getId());
		// An empty queue, meaning no unanswered items in the window, skips building the knowledge
		// base.
		if (elements.isEmpty()) {
			log.debug("LIST IS EMPTY for profile[%s]",profile.getId().toString());
			return;
		}
		log.debug("profile[%s]: RULES NUMBER OF ITEMS to run rules on: [%d] ", profile.getId().toString(), elements.size());
		StatefulKnowledgeSession ksession = null;
		KnowledgeRuntimeLogger lvKnowledgeBaselogger = null;
		int lvNumOfRulesFired = 0;
		List<SocialItem>  lvListOfRulesFiredItems = new ArrayList<SocialItem>();
	
		try {
	       KnowledgeBase kbase = null;
	       try {
	    	     // A null result means the profile has no usable rules path, and the method ends
	    	     // without logging.
	    	     kbase = readKnowledgeBase(profile.getId(),RULES);
	    	     if (kbase == null)
	    	    	 return;
	       } catch (Exception e) {
	    	   log.exception(e, "Error rules ", "Rules - rules file contains errors");
	       }
	       
	       // If readKnowledgeBase threw, kbase is still null here and this call throws; the outer
	       // catch then logs and returns, and no item is processed.
	       ksession = kbase.newStatefulKnowledgeSession();
	       // Writes the session's audit log under the base name rulesLog; it is closed after the
	       // loop.
	       lvKnowledgeBaselogger = KnowledgeRuntimeLoggerFactory.newFileLogger(ksession, "rulesLog");

		} catch(Exception e) {
			 log.exception(e, "EXCEPTION: Error rules ");
			 return;
		}
		  
	    // Facts accumulate in one stateful session. fireAllRules returns every firing since the
	    // previous call, including matches that combine earlier items with this one, so an item is
	    // recorded whenever any firing followed its insert.
	    for (SocialItem element : elements) {
	      try {
		      if (ksession != null) {
		          ksession.insert(element);
		          lvNumOfRulesFired = ksession.fireAllRules();
		          if  (lvNumOfRulesFired > 0) {
		        	  lvListOfRulesFiredItems.add(element);
		          }
		      }
		  } catch(Exception e) {
			  // A failure on one item is logged and the loop moves on to the next item.
			  log.exception(e, "Error rules ", "Error in fireAllRules function");
		  }
	      
	    }
	    
	    if (lvKnowledgeBaselogger != null)  {
	    	lvKnowledgeBaselogger.close();
	    	lvKnowledgeBaselogger = null;
	    }
	    
	    log.debug("Profile[%s]:  Number of fired  RULES items[%d]**", profile.getId().toString(), lvListOfRulesFiredItems.size());
	    // Only items that triggered a firing are written back; the other queued items get no
	    // database write from this pass.
	    dumpAllRules(lvListOfRulesFiredItems);
	    log.debug(" ** END ** ");
	    
	}
	
	/**
	 * Same steps as applyRulesToProfile, but for the NBA file, with the fired items sent to
	 * dumpAllNBA.
	 */
	private void applyNBAToProfile(Profile profile) {
	    LoggerI log = Log5jImp.getInstance();
	    log.debug("Profile[%s]: Apply NBA to Profile", profile.getId());
		if (elements.isEmpty()) {
			log.debug("LIST IS EMPTY for profile[%s]",profile.getId().toString());
			return;
		}
		
		log.debug("profile[%s]: NUMBER OF ITEMS: [%d] ", profile.getId().toString(), elements.size());
		StatefulKnowledgeSession ksession = null;
		KnowledgeRuntimeLogger lvKnowledgeBaselogger = null;
		int lvNumOfRulesFired = 0;
		
		try {
	       KnowledgeBase kbase = null;
	       try {
	    	   // Same build path as the rules pass, selecting the profile's NBA file through the
	    	   // NBA selector.
	    	   kbase = readKnowledgeBase(profile.getId(),NBA);
	    	   if (kbase == null) 
	    		   return;
	       } catch (Exception e) {
	    	   log.exception(e, "Error rules ", "Rules - rules file contains errors");
	       }
	       
	       ksession = kbase.newStatefulKnowledgeSession();
	       // The separate base name nbaLog keeps NBA firings out of the rules log.
	       lvKnowledgeBaselogger = KnowledgeRuntimeLoggerFactory.newFileLogger(ksession, "nbaLog");

		} catch(Exception e) {
			 log.exception(e, "Error NBA ", "Error in NBA");
			 return;
		}
		
		log.debug(" ** Aplying NBA rules **");
		List<SocialItem>  lvListOfNBAFiredItems = new ArrayList<SocialItem>();
	    for (SocialItem element : elements) {
	      try {
		      if (ksession != null) {
		          ksession.insert(element);
		          lvNumOfRulesFired = ksession.fireAllRules();
		          if  (lvNumOfRulesFired > 0) {
		        	  lvListOfNBAFiredItems.add(element);
		          }
		      }
		  } catch(Exception e) {
			  log.exception(e, "Error nba ", "Error in fireAllRules function");
		  }
	      
	    }
	    
	    if (lvKnowledgeBaselogger != null)  {
	    	lvKnowledgeBaselogger.close();
	    	lvKnowledgeBaselogger = null;
	    }
	    
	    log.debug("Profile[%s]:  Number of fired NBA items[%d] **", profile.getId().toString(), lvListOfNBAFiredItems.size());
	    // Writes each fired item's next-best actions; dumpAllNBA drops per-item errors without
	    // logging.
	    dumpAllNBA(lvListOfNBAFiredItems);
	    log.debug(" ** END NBA ** ");
	}

	/**
	 * Replaces the queue's contents with this profile's items whose startTime is at or after
	 * startTime and whose wasResponded is 0.
	 */
	private void getProfileItemsFromDataBase(Profile profile,Long startTime) {
	    LoggerI log = Log5jImp.getInstance();

	    log.debug("Profile[%s]: Getting Items from Database", profile.getId());
	    try {
	      // Returning here, or on a null connection below, skips the clear, so elements keeps
	      // whatever it already held.
	      Class.forName("com.mysql.jdbc.Driver");
	    } catch (java.lang.ClassNotFoundException e) {
	      return;
	    }
	    
	    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	    if (odbcAccess == null) {
	      return;
	    }
	    
		try { 
	        // Cleared before the query runs, so a failure partway through leaves only the rows
	        // read so far.
	        elements.clear();
	        // The LEFT JOINs keep items that lack a data, tag, cluster, author or profile row; the
	        // missing columns come back as SQL NULL.
	        String lvQuery = " SELECT socialitems.id, socialitems.tenantid, " + 
	        		"\tsocialitems.profileId, " + 
	        		"\tsocialitems.socialItemId, socialitems.url, " + 
	        		"\t\t\t\tsocialitems.title, " + 
	        		"\t\t\t\tsocialitems.publicationId, " + 
	        		"\t\t\t\tsocialitems.authorAccount, " + 
	        		"\t\t\tsocialitems.datePublished, socialitems.mediatype, " + 
	        		"\t\tsocialitems.author, " + 
	        		"\t\t\tsocialitems.influenceScore, " + 
	        		"\t\t\tsocialitems.relevancy, " + 
	        		"\t\t\t\tsocialitems.startTime, socialitems.workedById," + 
	        		"\t\tsocialitems.dispositionId, " + 
	        		"\t\tsocialitems.wasResponded, " + 
	        		"\t\t\t\tsocialitems.resDate," + 
	        		"\t\t\t\tsocialitems.gotAuthor, socialitems.sentiment,    " +      
	        		"     socialitems.dispositionTime, " + 
	        		"\tsocialitemsdata.fullData, socialitemsdata.replyData, socialitemstags.manualSentiment, " + 
	        		"\tsocialitemstags.sentimentScore, socialitemstags.manualSpam, socialitemstags.spamScore,  " + 
	        		" socialitemstags.manualIssue, " +        
	        		"\tsocialitemstags.autoIssue, "+
	        		"\tsocialitemstags.detectedIssue,  " + 
	        		" clusters.name, clusters.tag, "+  
	        		"\tclusters.classification ,  " +  
	        		" author.name as authorName, author.influenceScore as authorInfluenceScore,  " +  
	        		" author.enterpriseScore as authorEnterpriseScore, author.timezone as authorTimzone, " +  
	        		" author.locale as authorLocale,  author.locationName as authorLocationName, profiles.name as profileName,  socialitems.source  " +  
	        		"FROM SCIM.socialitems" + 
	        		" LEFT JOIN socialitemsdata ON socialitems.id = socialitemsdata.id" + 
	        		" LEFT JOIN socialitemstags ON socialitems.id = socialitemstags.socialItemId" +
	        		" LEFT JOIN clusters ON SCIM.clusters.id = SCIM.socialitemstags.autoIssue "+
	        		" LEFT JOIN author on socialitems.personId = author.id "+  
	        		" LEFT JOIN profiles on socialitems.profileId = profiles.id" +
	        		" WHERE socialitems.tenantId = ?" +  
	        		"  AND socialitems.profileId = ?" + 
	        		" AND socialitems.startTime >= ? " + 
	        		" AND socialitems.wasResponded = 0 ";
		    
			odbcAccess.CreatePrepareStatement(lvQuery);
			// Binds in placeholder order: tenant, profile, then the start time in seconds.
			odbcAccess.SetField(1, profile.getTenantId());
			odbcAccess.SetField(2, profile.getId());
			odbcAccess.SetField(3, startTime);
	       
	        ResultSet r = odbcAccess.Select();
	        
	        log.debug("Profile[%s]: Getting Items from Database with starttime larger than [%s]", profile.getId(), startTime.toString());

	        while( r.next() ) {
	          SocialItem res = new SocialItem();
	          // These four reads have no guard of their own, so an SQLException here ends the
	          // whole loop through the outer catch.
	          res.setId(r.getString("id"));
	          res.setTenantId(r.getString("tenantId"));
	          res.setProfileId(r.getString("profileId"));
	          res.setSocialItemId(r.getString("socialItemId"));
	          // Each optional column has its own try, so a failing read falls back to a default
	          // instead of dropping the item. getString returns null for SQL NULL without
	          // throwing, so that case keeps the null.
	          try {
	        	  res.setProfileName(r.getString("profileName"));
	          } catch (Exception e) {
	        	  res.setProfileName("");
	          }
	          
	          try {
	        	  res.setAuthorEnterpriseScore(r.getInt("authorEnterpriseScore"));
	          } catch (Exception e) {
	        	  res.setAuthorEnterpriseScore(0);
	          }
	          
	          try {
	        	  res.setAuthorInfluenceScore(r.getInt("authorInfluenceScore"));
	          } catch (Exception e) {
	        	  res.setAuthorInfluenceScore(0);
	          }
	          
	          try {
	        	  res.setAuthorLocationName(r.getString("authorLocationName"));
	          } catch (Exception e) {
	        	  res.setAuthorLocationName("");
	          }
	          
	          try {
	        	  res.setAuthorLocale(r.getString("authorLocale"));
	          } catch (Exception e) {
	        	  res.setAuthorLocale("");
	          }
	          
	          try {
	        	  res.setAuthorTimezone(r.getString("authorTimzone"));
	          } catch (Exception e) {
	        	  res.setAuthorTimezone("");
	          }
	          
	          try {
	        	  res.setAuthorName(r.getString("authorName"));
	          } catch (Exception e) {
				  log.exception(e, "EXCEPTION:  set AuthorName");

	        	  res.setAuthorName("");
	          }
	          
	          try {
	        	  res.setUrl(r.getString("url"));
	          } catch (Exception e) {
	        	  res.setUrl("");
	          }
		          
	          try {
	        	  res.setTitle(r.getString("title"));
	          } catch (Exception e) {
	        	  res.setTitle("");
	          }
	          
	          try {
	        	  res.setPublicationId(r.getString("publicationId"));
	          } catch (Exception e) {
	        	  res.setPublicationId("");
	          }
	          
	          try {
	        	  res.setAuthorAccount(r.getString("authorAccount"));
	          } catch (Exception e) {
	        	  res.setAuthorAccount("");
	          }
	          
	          try {
	        	  res.setDatePublished(r.getString("datePublished"));
	          } catch (Exception e) {
	        	  res.setDatePublished("");
	          }

	          try {
	        	  // Numeric columns are read as strings and parsed, so SQL NULL throws in the
	        	  // parse and takes the default: mediatype 1, scores 0.0, and times and flags 0.
	        	  res.setMediatype(Integer.parseInt(r.getString("mediatype")));
	          } catch (Exception e) {
	        	  res.setMediatype(1);
	          }

	          try {
	        	  res.setInfluenceScore(Double.parseDouble(r.getString("influenceScore")));
	          } catch (Exception e) {
	        	  res.setInfluenceScore(0.0D);
	          }
	          
	          try {
	        	  res.setRelevancy(Double.parseDouble(r.getString("relevancy")));
	          } catch (Exception e) {
	        	  res.setRelevancy(0.0D);
	          }

	          try {
	        	  res.setStartTime(Integer.parseInt(r.getString("startTime")));
	          } catch (Exception e) {
	        	  res.setStartTime(0);
	          }

	          try {
	        	  res.setWorkedById(r.getString("workedById"));
	          } catch (Exception e) {
	        	  res.setWorkedById("");
	          }

	          try {
	        	  res.setDispositionId(r.getString("dispositionId"));
	          } catch (Exception e) {
	        	  res.setDispositionId("");
	          }

	          try {
	        	  res.setWasResponded(Integer.parseInt(r.getString("wasResponded")));
	          } catch (Exception e) {
	        	  res.setWasResponded(0);
	          }
	          
	          try {
	        	  res.setFullData(r.getString("fullData"));
	          } catch (Exception e) {
	        	  res.setFullData("");
	          }
	          
	          try {
	        	  res.setSource(r.getString("source"));
	          } catch (Exception e) {
	        	  res.setSource("");
	          }
	          
	          // A manualSentiment value wins unless it is null or the text "null"; otherwise
	          // sentimentScore is used, which getDouble reports as 0 for SQL NULL. Example: manual
	          // "0.8" with score 0.3 gives 0.8, and manual NULL with score 0.3 gives 0.3.
	          Double lvSentiment = 0.0;
	    	  try {     		
	    		 String lvTMP = r.getString("manualSentiment");
	    		 if ((lvTMP != null) && (!lvTMP.equalsIgnoreCase("null")))
	    			 lvSentiment = Double.parseDouble(lvTMP);
	    		 else 
	    			 lvSentiment = r.getDouble("sentimentScore");
	    		 res.setSentimentScore(lvSentiment);
	    	  } catch (Exception e) { 
	    		  res.setSentimentScore(0.0D); 
	    	   } 
	    	  
	    	   // Spam uses the same precedence, manualSpam over spamScore, with 0.0 when parsing
	    	   // fails.
	    	   Double lvSpam = 0.0;
	    	   try { 
	    		   String lvTMP = r.getString("manualSpam");
	    		   if ((lvTMP != null) && (!lvTMP.equalsIgnoreCase("null")))
	    			   lvSpam = Double.parseDouble(lvTMP);
	    		   else 
	    			   lvSpam = r.getDouble("spamScore");
	    		   res.setSpamScore(lvSpam);
	    	   } catch (Exception e) {
	    		   res.setSpamScore(0.0D);
	    	   }
	    	   
	    	   // manualIssue overrides autoIssue as the cluster id stored on the item; -1 marks a
	    	   // failed read or parse.
	    	   Long lvClusterId = -1L;
	    	   try {     		
	    		 String lvTMP = r.getString("manualIssue");
	    		 if ((lvTMP != null) && (!lvTMP.equalsIgnoreCase("null")))
	    			 lvClusterId = Long.parseLong(lvTMP);
	    		 else 
	    			 lvClusterId = r.getLong("autoIssue");
	    		 res.setAutoIssue(lvClusterId);
	    	  } catch (Exception e) { 
	    		  res.setAutoIssue(-1L); 
	    	   } 
	    	  
	    	   // Every fetched item is set to rulestask 1 before either session sees it.
	    	   res.setRulestask(1);
	    	   
	    	   // The cluster columns come from the join on socialitemstags.autoIssue, so they
	    	   // describe the automatic cluster even when manualIssue set the id above.
	    	   try {
	    		    res.setCluster_name(r.getString("name"));
	           } catch (Exception e) {
	        	    res.setCluster_name("");
	           }
	          
	    	   try {
	    		   res.setCluster_tag(r.getString("tag"));
	           } catch (Exception e) {
	               res.setCluster_tag("");
	           }
	          
	    	   try {
	    		   res.setCluster_clasification(r.getString("classification"));
	           } catch (Exception e) {
	        	   res.setCluster_clasification("");
	           }
	    	   
	    	   // SQL NULL reads return null rather than throwing, so these checks turn null into
	    	   // an empty string for fields the catches above do not cover.
	    	   if (res.getCluster_name() == null)
		    		   res.setCluster_name("");
	    	   
	    	   if (res.getCluster_tag() == null)
	    		   res.setCluster_tag("");
	    	   
	    	   if (res.getCluster_clasification() == null)
	    		   res.setCluster_clasification("");
	    	   
	    	   if (res.getUrl() == null)
	    		   res.setUrl("");
	    	   
	    	   if (res.getFullData() == null)
	    		   res.setFullData("");

	          elements.add(res);
	        }
	        
	      } catch (SQLException e) {
	    	  log.exception(e, "EXCEPTION: getItemsFromDataBase");
	      } finally {
	        odbcAccess.Disconnect();
	      }
		// The count reflects the queue after the read, including partial results after a failure.
		log.debug("Profile[%s]: FOUND[%d] from Database", profile.getId() , elements.size());
	}

	/**
	 * Applies a disposition the rules named on the item: it looks the disposition up by name,
	 * records history, then updates the item's state on a write connection.
	 */
	private void dumpDisposition(String itemId, String dispositionName) {
	    LoggerI log = Log5jImp.getInstance();
		try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
		      return;
		    }
		
		Map<String, Disposition> lvDispositionsMap = tenantsDispositions.get(tenantId);
		if (lvDispositionsMap == null) {
			// The tenant's map is absent only if loadTenantDisposition returned before registering
			// it.
			log.error("DumpDisposition: error invalid tenantId [%s]",tenantId.toString());
			return;
		}
		
		// This lookup is case-sensitive, unlike the attribute lookups; an unknown name is logged
		// and nothing is written.
		Disposition lvDisposition = lvDispositionsMap.get(dispositionName);
		if (lvDisposition == null) {
			log.error("DumpDisposition: error invalid dispositionName [%s]",dispositionName);
			return;
		}
		
		// History is inserted first, on its own connection, with user id -1000 and the label
		// Rules, so it is recorded even if the update below fails.
		setDispositionHistory("Rules", itemId, lvDisposition.getId(), tenantId, -1000L);
		
	    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	    if (odbcAccess == null) {
	      return;
	    }
	    
		try {	
		    Long now = System.currentTimeMillis()/1000;
	
			// isClose 1 marks the item responded with resDate set to now; 0 reopens it with
			// resDate 0; any other value does the same as 0 and also resets workedById to 0.
			if (lvDisposition.getIsClose() == 1) {
				odbcAccess.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 1, resDate = ? WHERE id = ?");
				odbcAccess.SetField(1, lvDisposition.getId());
				odbcAccess.SetField(2, now);
				odbcAccess.SetField(3, now);
				odbcAccess.SetField(4, itemId);
				
			} else if (lvDisposition.getIsClose() == 0) {
				odbcAccess.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0, resDate = 0 WHERE id = ?");
				odbcAccess.SetField(1, lvDisposition.getId());
				odbcAccess.SetField(2, now);
				odbcAccess.SetField(3, itemId);
				
			} else {
				odbcAccess.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0,workedById = 0, resDate = 0 WHERE id = ?");
				odbcAccess.SetField(1, lvDisposition.getId());
				odbcAccess.SetField(2, now);
				odbcAccess.SetField(3, itemId);	
			}
		
		    odbcAccess.InsertUpdate();
		    
		} catch (Exception e) {
			 log.exception(e, "EXCEPTION: DumpDisposition");
	    } finally {
		    odbcAccess.Disconnect();
	    }
		
	}
	
	/**
	 * Appends one row to itemsdispositions stamped with the current epoch seconds. pUsername
	 * appears only in the driver error message, and the connection comes from the field tenantId
	 * while the row stores pTenantId.
	 */
	private void setDispositionHistory(String pUsername, String pItemId, Long pDispositionId, Long pTenantId, Long userId) {
	    LoggerI log = Log5jImp.getInstance();
	    
		  try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
			      log.exception(e, "Agent[%s]:  setDispositionHistory - EXCEPTION drive name", pUsername);
		      return;
		    }
		  
		    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		    if (odbcAccess == null) {
		      return;
		    }
		    
			try {	
				odbcAccess.CreatePrepareStatement("INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime) VALUES (?,?,?,?,?)");  
				odbcAccess.SetField(1, pItemId);
				odbcAccess.SetField(2, pTenantId);
				odbcAccess.SetField(3, pDispositionId);
				odbcAccess.SetField(4, userId);
				odbcAccess.SetField(5, System.currentTimeMillis() / 1000);
				odbcAccess.InsertUpdate();

			} catch (Exception e) {
				  log.exception(e, "EXCEPTION: setDispositionHistory");
			} finally {
				odbcAccess.Disconnect();
			}
	}
	
	private void dumpSPAM(String itemId, int spam) {
	   LoggerI log = Log5jImp.getInstance();
		
		try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
		      return;
		    }
		
	    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	    if (odbcAccess == null) {
	      return;
	    }
	    
		try {	
			odbcAccess.CreatePrepareStatement("UPDATE socialitemstags SET spamScore = ? WHERE socialItemId = ?");
			// Overwrites the spamScore of the item's tag row with the integer the rules set. If
			// the item has no socialitemstags row, the UPDATE matches nothing.
			odbcAccess.SetField(1, spam);
			odbcAccess.SetField(2, itemId);
		
			odbcAccess.InsertUpdate();
		    
		} catch (Exception e) {
			 log.exception(e, "EXCEPTION: dumpSPAM");
	    } finally {
		    odbcAccess.Disconnect();
	    }
		
	}
	

	/**
	 * Returns null when the profile's path is missing or shorter than 5 characters. Throws
	 * IllegalArgumentException after logging every compile error.
	 */
	private  KnowledgeBase readKnowledgeBase(String profileId, int type) throws Exception {
	    LoggerI log = Log5jImp.getInstance();
		String rules_path = "";

		// Both path lookups return an empty string when no profile id matches, and the length
		// check below rejects it.
		if (type == RULES)
			rules_path = this.getRulesFilePath(profileId);
		else 
			rules_path = this.getNbaFilePath(profileId);
		
		// The length test applies to the full path, which already includes the access-path prefix.
		if ((rules_path == null) ||  (rules_path.length() < 5))
			return null;
		
	    KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
	        
	    // A missing or unreadable file throws here, before any compile. try-with-resources closes
	    // the stream once the builder has read it.
	    try (FileInputStream fis = new FileInputStream(rules_path)) {
	    	kbuilder.add( ResourceFactory.newInputStreamResource( fis ), ResourceType.DRL);
	    }

	    KnowledgeBuilderErrors errors = kbuilder.getErrors();
	        
	    if ( errors.size() > 0 ) {
	    	for ( KnowledgeBuilderError error: errors ) {
	    		log.debug(error.getMessage());
	        }
	        throw new IllegalArgumentException( "Could not parse knowledge." );
	    }
	    KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase();
	    // The knowledge base is rebuilt from disk on every call, so edits to a rules file take
	    // effect on the next run.
	    kbase.addKnowledgePackages( kbuilder.getKnowledgePackages() );
	    return kbase;
	}
	
	/**
	 * For each fired item, writes back in order: disposition, spam score, attribute value, then
	 * automated-rule rows. A getSetSPAM value of -1 means no spam change.
	 */
	public void dumpAllRules(List<SocialItem> elements) {
		LoggerI log = Log5jImp.getInstance();
		
		for (SocialItem element : elements) {
			try {
				if (element.getDispositionName() != null ) {
					dumpDisposition(element.getId(), element.getDispositionName());
				}
				if (element.getSetSPAM() != -1) {
					dumpSPAM(element.getId(), element.getSetSPAM());
				}
				
				if (element.getAttributeName() != null) {
					// The tenant id is parsed from the item's string. A non-numeric value throws
					// and, through the catch below, skips dumpRules for this item only.
					dumpAttribute(Long.parseLong(element.getTenantId()), element.getId(), element.getAttributeName(), element.getAtttributeValueName());
				}
				
				dumpRules(element);

			} catch (Exception e) {
				log.exception(e, "EXCEPTION: dumpAllRules");
			}
		}
	}
	
	private void dumpNBA(SocialItem element) {
	    LoggerI log = Log5jImp.getInstance();

		try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
		      return;
		    }

	    	if (element == null)
	    		return;
			
		    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		    if (odbcAccess == null) {
		      return;
		    }
		    
			try {	
				// All inserts share one connection. A failing action is logged and the next action
				// is still inserted; ctime is the epoch seconds written as a string.
				for (NextBestAction res : element.getNextBestActions()) {
					
					try {		
						String lvQuery = "INSERT INTO agentnextaction (itemId, guvnor, action, ctime, profileId,tenantId) VALUES (?, ?, ?, ?, ?,?)";
						
						Long lvNow = System.currentTimeMillis() / 1000;
		
					    odbcAccess.CreatePrepareStatement(lvQuery);
					    odbcAccess.SetField(1, element.getId());
					    odbcAccess.SetField(2, res.getName());
					    odbcAccess.SetField(3, res.getAction());
					    odbcAccess.SetField(4, lvNow.toString());
					    odbcAccess.SetField(5, element.getProfileId());
					    odbcAccess.SetField(6, element.getTenantId());					    
					    odbcAccess.InsertUpdate();
						
				    } catch (Exception e) {
				    	log.exception(e, "EXCEPTION: dumpNBA In NBA");
				    }
				    
				}	
				
			} catch (Exception e) {
				 log.exception(e, "EXCEPTION: dumpNBA");
		    } finally {
			    odbcAccess.Disconnect();
		    }
		}
	
	private void dumpRules(SocialItem element) {
	    LoggerI log = Log5jImp.getInstance();

	    
		try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
		      return;
		    }

	    	if (element == null)
	    		return;
	    	
	    	// No connection is opened for items with no automated results.
	    	if (element.getAutomatedRulesClassification().size() > 0) {
			    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
			    if (odbcAccess == null) {
			      return;
			    }
			    
				try {	
					for (AutomatedResult aut_res : element.getAutomatedRulesClassification()) {
						
						try {		
							// A result is written only when both the post tag and the priority are
							// non-empty; a null in either throws, and the inner catch logs it.
							if (!aut_res.getPost_tag().equalsIgnoreCase("") && !aut_res.getPriority().equalsIgnoreCase("")) {
								String lvQuery = "INSERT INTO automatedrules (itemId, priority, postTag, ctime, profileId,tenantId) VALUES (?, ?, ?, ?, ?,?)";
								
								Long lvNow = System.currentTimeMillis() / 1000;
				
							    odbcAccess.CreatePrepareStatement(lvQuery);
							    odbcAccess.SetField(1, element.getId());
							    odbcAccess.SetField(2, aut_res.getPriority());
							    odbcAccess.SetField(3, aut_res.getPost_tag());
							    odbcAccess.SetField(4, lvNow.toString());
							    odbcAccess.SetField(5, element.getProfileId());
							    odbcAccess.SetField(6, element.getTenantId());					    
							    odbcAccess.InsertUpdate();
							    
							    // Updating relevancy
							    lvQuery = "UPDATE socialitems set relevancy = ? WHERE id = ? AND ((relevancy = 0 OR ? < relevancy)) ";
							    odbcAccess.CreatePrepareStatement(lvQuery);
							    odbcAccess.SetField(1, aut_res.getPriority());
							    odbcAccess.SetField(2, element.getId());
							    odbcAccess.SetField(3, aut_res.getPriority());
							    odbcAccess.InsertUpdate();
							}
								
					    } catch (Exception e) {
					    	log.exception(e, "EXCEPTION: dumpRules In rule");
					    }
					    
					}	
					
				} catch (Exception e) {
					 log.exception(e, "EXCEPTION: dumpRules");
			    } finally {
				    odbcAccess.Disconnect();
			    }
		}
	}
	
	/**
	 * The tenantId parameter chooses the write connection, while the name lookups use the maps
	 * loaded for this instance's field tenantId.
	 */
	private void dumpAttribute(Long tenantId,String itemId, String attributeName, String valueName) {
	    LoggerI log = Log5jImp.getInstance();

		try {
		      Class.forName("com.mysql.jdbc.Driver");
		    } catch (java.lang.ClassNotFoundException e) {
		      return;
		    }
		
		// Both names are lower-cased to match how loadTenantAttributes stored them. A null
		// valueName throws at toLowerCase, and the catch in dumpAllRules logs it.
		Attribute attribute = tenantsAttributes.get(attributeName.toLowerCase());
		
		if (attribute == null) {
			log.error("dumpAttribute: error invalid attributeName [%s]",attributeName);
			return;
		}
		
		AttributeValue attValue = attribute.getValue(valueName.toLowerCase());
		if (attValue == null) {
			log.error("dumpAttribute: error invalid attribute Value Name[%s]",valueName);
			return;
		}
		
	    ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	    if (odbcAccess == null) {
	      return;
	    }
	    
		try {	
			//First erase all values for specific attribute.
			odbcAccess.CreatePrepareStatement("DELETE FROM itemsAttributes WHERE  itemId = ?  AND attributeId = ? ");
		
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, attribute.getId());
		
			odbcAccess.InsertUpdate();
			
			//Then insert the new value.
			odbcAccess.CreatePrepareStatement("INSERT INTO itemsAttributes (itemId,attributeId,attributeValue) VALUES (?,?,?)");  
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, attribute.getId());
			odbcAccess.SetField(3, attValue.getId());
			odbcAccess.InsertUpdate();

		} catch (Exception e) {
			 log.exception(e, "EXCEPTION: DumpDisposition");
	    } finally {
		    odbcAccess.Disconnect();
	    }
		
	}
	
	/**
	 * Any exception from dumpNBA is dropped without logging, and the next item continues.
	 */
	private void dumpAllNBA(List<SocialItem> elements) {
		for (SocialItem element : elements) {
			try {
				dumpNBA(element);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns the rules path of the last profile whose id matches, ignoring case, or an empty
	 * string when none matches. A matching profile's null path is passed through, and
	 * readKnowledgeBase treats it as absent.
	 */
	private String getRulesFilePath(String profileId) {
		String res = "";
		
		for ( Profile profile : profiles) {
			if (profile.getId().equalsIgnoreCase(profileId)) {
				res = profile.getRules_file_path();
			}
		}
		
		return res;
	}
	
	
	/**
	 * Matches the same way as getRulesFilePath, returning the NBA path instead.
	 */
	private String getNbaFilePath(String profileId) {
		String res = "";
		
		for ( Profile profile : profiles) {
			if (profile.getId().equalsIgnoreCase(profileId)) {
				res = profile.getNba_file_path();
			}
		}
		
		return res;
	}

}
