/*
 * Serves one page of table rows from a graph query and can merge rows that share a URI in one
 * binding column. handleList checks the paging and sort params, and onProjectionReady builds the
 * subclass's query and hands it to a fresh CollapsedGraphQueryImplementation. doQuery pages
 * through the target service and, when collapsing, calls itself again until it has enough merged
 * rows, then finish trims the rows, sets totals and writes objects back as JSON. That per-request
 * object holds the running backend offset, the accumulated outputRL and the objects pulled out of
 * matches, keyed by URI. Subclasses supply the query, post-processing, a final hook and a function
 * name.
 */
package ai.vital.vertx3.components

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.service.vertx3.binary.ResponseMessage
import ai.vital.vertx3.utils.VertxUtils
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalsigns.model.GraphMatch
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.property.IProperty
import ai.vital.vitalsigns.model.property.URIProperty
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseGraphQueryDrivenTableHandler extends AbstractComponentHandler {

	private final static Logger log = LoggerFactory.getLogger(BaseGraphQueryDrivenTableHandler.class)
	
	/**
	 * Matches binding names such as "title_col2", where group 1 ("title") names the property to
	 * concatenate when collapsed rows differ; bindings without this suffix are never merged.
	 */
	static final Pattern columnPattern = Pattern.compile('(.+)_col(\\d+)', Pattern.CASE_INSENSITIVE)
	
	@Override
	public void doHandle(Account account, Login login, Map<String, Object> params, Closure closure) {
		
		
		handleList(params, closure)
	}
	
	/**
	 * Returning null turns merging off. Override it to return a binding name whose URI values
	 * identify the rows to join.
	 */
	public String collapseOnColumn() {
		return null
	}
	
	/**
	 * Holds the state for one request across the recursive doQuery calls; the source fields are
	 * the page the caller asked for, while offset and limit track the current backend page.
	 */
	public static class CollapsedGraphQueryImplementation {
		
		Integer sourceOffset
		Integer sourceLimit
		
		
		String filter
		
		Integer sortColumn
		
		String sortDirection
		
		String collapseColumn
		
		VitalGraphQuery vgq = null
		
		BaseGraphQueryDrivenTableHandler handler = null
		
		Closure closure
		
		Integer offset
		
		Integer limit
		
		ResultList outputRL = new ResultList()
		
		/**
		 * used to temporarily store intermediate results deserialized
		 * key: URI
		 */
		Map<String, GraphObject> deserializedObjects = [:]
		
		/**
		 * When collapsing, the backend was read from offset 0, so the caller's page is cut out of
		 * the merged rows here. For example, sourceOffset 10, sourceLimit 5 and 17 merged rows
		 * keep rows 10 to 14: the cut keeps row 15 too, so that the trim below marks a next page.
		 */
		public void finish() {
			outputRL.offset = sourceOffset
			outputRL.limit = sourceLimit
			
			
			
			//cut the results if needed and set proper total number of results available at the backend for given query
			if(collapseColumn && sourceOffset > 0) {
				if(outputRL.results.size() <= sourceOffset) {
					outputRL.results = []
				} else {
					outputRL.results = outputRL.results.subList(sourceOffset, Math.min(outputRL.results.size(), sourceOffset+sourceLimit+1))
				}
			}
			
			boolean trimmed = false
			// Without collapsing, one extra row was fetched, and dropping it here marks that a
			// further page exists.
			if(outputRL.results.size() > sourceLimit) {
				outputRL.results = outputRL.results.subList(0, sourceLimit)
				trimmed = true
			}
			
			// The totalResults null check skips this block when doQuery has already set an
			// estimate.
			if(collapseColumn && outputRL.totalResults == null) {
				
				int globalTotalResults
				if(trimmed) {
					// This only signals a next page to the UI: offset 10 and limit 5 give 20.
					globalTotalResults = sourceOffset + (2*sourceLimit)
				} else {
					globalTotalResults = sourceOffset + outputRL.results.size()
				}
				outputRL.totalResults = globalTotalResults
				//FIXME hack for showing the rights pagination info in UI
				outputRL.status.successes = globalTotalResults
			}
			
			
			//restore serialized form
			for(GraphMatch gm : outputRL) {
				for(String bn : outputRL.bindingNames) {
					URIProperty p = gm.getProperty(bn)
					if(p == null) {
						continue
					}
					
					GraphObject g = deserializedObjects.get(p.get())
					if(g != null) {
						gm.setProperty(p.get(), g.toJSON())
					}
				}
			}
			
			// Passes the caller's closure as data; the caller receives outputRL only once the
			// subclass invokes this callback.
			handler.onResultsReady(outputRL, closure) {
				closure(outputRL)
			}
		}
		
		public void doQuery() {
			//when not collapsing query for one object more to get the nextPage signal
			this.limit = collapseColumn != null ? sourceLimit : (sourceLimit + 1)
			// A null offset marks the first call. Collapsing starts at 0 because merged row counts
			// can't be mapped to backend offsets.
			if(offset == null) {
				if(collapseColumn != null) {
					offset = 0
				} else {
					offset = sourceOffset 
				}
				log.info("Initial query, offset ${offset}")
			} else {
				
				if(collapseColumn == null) {
					VertxUtils.errorRL(closure, 'error_internal', "Next page should not be needed in ")
					return
				}
				
				// Later calls happen only when collapsing, where limit equals sourceLimit, so this
				// steps exactly one backend page.
				offset += sourceLimit
				log.info("Subsequent query: ${offset}, results so far: ${outputRL.results.size()}")
			}
				
			vgq.offset = offset
			vgq.limit = limit

			// This is asynchronous. Service errors go to the caller's closure and end the chain.
			handler.getTargetService().query(vgq) { ResponseMessage graphResponse ->
				
				if(VertxUtils.handleErrorResultList(closure, graphResponse)) {
					return
				}
				
				ResultList graphRL = graphResponse.response
				
				handler.postProcessResults(graphRL, closure) {
					
					outputRL.bindingNames = graphRL.bindingNames
					
					if(collapseColumn && !graphRL.bindingNames.contains(collapseColumn)) {
						VertxUtils.errorRL(closure, 'error_internal', "collapseColumn name not found in bindings")
						return
					}
					
					// Counted before merging so it reflects the backend rows and can show when the
					// backend is exhausted.
					int returned = graphRL.results.size()
					
					// This moves each bound object out of the match into deserializedObjects, so
					// merging can edit it and finish can serialize it back.
					for(GraphMatch gm : graphRL) {
						for(String bn : graphRL.bindingNames) {
							URIProperty p = gm.getProperty(bn)
							if(p == null) {
								continue
							}
							
							GraphObject g = gm.getProperty(p.get())
							if(g != null) {
								deserializedObjects.put(g.URI, g)
								gm.setProperty(p.get(), null)
							}
							
						}
						
						if(collapseColumn) {
							//a column is set
							
							//do the joining
							String cc = gm.getProperty(collapseColumn).get()
							
							GraphMatch existing = null
							for(GraphMatch x : outputRL) {
								
								if(x.getProperty(collapseColumn).get() == cc) {
									existing = x
									break
								}
								
							}
							
							if(existing != null) {
								
								for(String bn : graphRL.bindingNames) {
									
									URIProperty v1 = existing.getProperty(bn)
									URIProperty v2 = gm.getProperty(bn)
									
									// A binding missing from the new match keeps the existing
									// row's value.
									if(v2 == null) {
										continue
									}
									
									if(v1 == null && v2 != null) {
										
										existing.setProperty(bn, v2)
										
									} else if(v1.get() != v2.get()) {
										
										Matcher m = columnPattern.matcher(bn)
										if(!m.matches()) {
											continue
										}
										String prop = m.group(1)
										GraphObject o2 = deserializedObjects.get(v2.get())
										IProperty o2v = o2.getProperty(prop)
										if(o2v == null) {
											continue
										}
										GraphObject o1 = deserializedObjects.get(v1.get())
										String o1v = o1.getProperty(prop)?.toString()
										if(o1v == null) {
											o1v = o2v.toString()
										} else {
											o1v = o1v + (', ' + o2v)
										}
										
										//a container object is reused, any other object is replaced with a new container
										if(!(o1 instanceof VITAL_GraphContainerObject)) {
											o1 = new VITAL_GraphContainerObject().generateURI((VitalApp) null)
											deserializedObjects.put(o1.URI, o1)
											existing.setProperty(bn, URIProperty.withString(o1.URI))
										}
										
										o1.setProperty(prop, o1v)
										
									}
									
								} //binding loop
								
							} else {
								
								//add as new row
								outputRL.addResult(gm)
								
							}
							
						} else {
							
							outputRL.addResult(gm)
							
						}
						
					}
			
					if(collapseColumn) {
						
						// Fewer rows than requested means the backend has nothing further, so the
						// collected rows are final.
						if(returned < limit) {
							finish()
							return
						}
						
						// More than sourceOffset+limit merged rows are needed to fill the page and
						// know that another one exists; otherwise another backend page is fetched.
						if(outputRL.results.size() <= (sourceOffset + limit)) {
							//try next page
							//make another query
							doQuery()
							return
						} else {
							//there are more rows than the source offset+limit
								
								//estimate a total that signals another page
								int globalTotalResults = sourceOffset + 2*limit
								outputRL.totalResults = globalTotalResults
								outputRL.status.successes = globalTotalResults						
							
							finish()
							return
						}
						
					} else {
						
						//no collapsing
						
						Integer globalTotalResults = null
						
						// With offset 20 and limit 10, 11 returned rows give 40, while 7 give 27.
						if(returned > sourceLimit) {
							globalTotalResults = sourceOffset + 2*sourceLimit
						} else {
							globalTotalResults = sourceOffset + outputRL.results.size()
						}
						
						outputRL.totalResults = globalTotalResults
						//FIXME hack for showing the rights pagination info in UI
						outputRL.status.successes = globalTotalResults		
						
						finish()
						return

					} //end without collapsing
					
				} //end graph results pp closure
				
			} //end service closure
			
		}
	}
	
	/**
	 * This checks the params and ends on the first error. onProjectionReady reads every value
	 * again from params, so the locals here serve validation and logging.
	 */
	public void handleList(Map<String, Object> params, Closure closure) {
		
		Integer offset = params.offset
		Integer limit = params.limit
		
		if(offset == null) {
			VertxUtils.errorRL(closure, 'error_no_offset_param', 'No \'offset\' param')
			return
		}
		
		if(offset.intValue() < 0) {
			VertxUtils.errorRL(closure, 'error_invalid_offset_param', "offset param must be >= 0 (${offset})")
			return
		}
		
		if(limit == null) {
			VertxUtils.errorRL(closure, 'error_no_limit_param', 'No \'limit\' param')
			return
		}
		
		if(limit.intValue() < 1) {
			VertxUtils.errorRL(closure, 'error_invalid_limit_param', "limit param must be >= 1 (${limit})")
			return
		}
		
		String filter = params.filter
		Integer sortColumn = params.sortColumn
		
		if(sortColumn != null && sortColumn.intValue() < 0) {
			VertxUtils.errorRL(closure, 'error_invalid_sort_column_param', "Sort column must be >= 0 ${sortColumn}")
			return
		}
		
		String sortDirection = params.sortDirection
		
		log.info("${getFunctionName()} offset: ${offset}, limit: ${limit}, filter: ${filter}, sortColumn: ${sortColumn}, sortDirection: ${sortDirection} ")
		
		if(filter) {
			filter = filter.trim()
		}
		
		// A null total makes a too-short filter report 0 successes.
		onProjectionReady(params, closure, null)
		
	}
	
	public abstract VitalGraphQuery createQuery(String filter, Integer sortColumn, String sortDirection, Map<String, Object> params)
	
	/**
	 * Builds and starts one query run. It also sorts descending when no direction is given.
	 */
	public void onProjectionReady(Map<String, Object> params, Closure closure, Integer globalTotalResults) {
		
		Integer offset = params.offset
		Integer limit = params.limit
		
		String filter = params.filter
		if(filter == null) filter = ''
		
		//trim for safety
		filter = filter.trim()
		
		Integer sortColumn = params.sortColumn
		String sortDirection = params.sortDirection
		
		if(!sortDirection) {
			sortDirection = 'desc'
		}
		
		//if query is too small instead of reporting errors return empty resultset
		//only if a query is specified
		if(filter.length() > 0 && filter.length() < 3) {
			ResultList rs = new ResultList()
			rs.offset = offset
			rs.limit = limit
			rs.totalResults = 0
			rs.results = []
			if(globalTotalResults == null) {
				globalTotalResults = 0
			}
			//hack to display correct pagination info
			rs.status.successes = globalTotalResults
			
			closure.call(rs)
			return
		}
		
		VitalGraphQuery vgq = null
		
		// Any exception thrown while building the query is logged and reported as error_other
		// instead of propagating.
		try {
			vgq = createQuery(filter, sortColumn, sortDirection, params)
		} catch (Exception e) {
			log.error(e.localizedMessage, e)
			VertxUtils.errorRL(closure, 'error_other', e.localizedMessage)
			return
		}
		
		CollapsedGraphQueryImplementation impl = new CollapsedGraphQueryImplementation()
		impl.handler = this
		impl.sourceOffset = offset
		impl.sourceLimit = limit
		impl.filter = filter
		impl.sortColumn = sortColumn
		impl.sortDirection = sortDirection
		impl.collapseColumn = collapseOnColumn()
				
		impl.vgq = vgq
		impl.closure = closure
		
		impl.doQuery()
		
		
	}
	
	/**
	 * Implementations must invoke callback, or the run stops and the caller never gets results.
	 */
	public abstract void postProcessResults(ResultList resultList, Closure closure, Closure callback)
		
	/**
	 * Receives the caller's closure as data and must invoke callback to deliver outputRL.
	 */
	public abstract void onResultsReady(ResultList resultList, Object data, Closure callback)
	
	public abstract String getFunctionName()
	
}
