/*
 * Serves a paged, sorted, filtered table listing by running select queries against the target
 * service. doHandle goes to handleList, which runs checkConditions and then, if a filter is given,
 * a projection-only query to count all matches before onProjectionReady fetches the requested
 * page. That count is passed on as globalTotalResults and lands in status.successes of the page
 * result. Subclasses supply the query, the default sort property and the post-processing that
 * answers the closure.
 */
package ai.vital.vertx3.components

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.service.vertx3.async.VitalServiceAsyncClient
import ai.vital.service.vertx3.binary.ResponseMessage
import ai.vital.vertx3.utils.VertxUtils
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalservice.query.VitalSortProperty

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * params:
 * offset
 * limit
 * filter
 * sortProperty
 * sortDirection
 */
abstract class BaseSelectQueryDrivenTableHandler extends AbstractComponentHandler {
	
	private static final Logger log = LoggerFactory.getLogger(BaseSelectQueryDrivenTableHandler.class)
	
	
	
	//function name
	abstract String getFunctionName()
	
	//builds select query without setting: sortProperties, limit and offset
	//if projectionOnly is set the filter parameter is passed only if non-empty
	abstract VitalSelectQuery createSelectQuery(Account account, Login login, Map<String, Object> params, boolean projectionOnly, String filter)
	
	abstract String getDefaultSortPropertyURI()
	
	abstract void postProcessResults(ResultList rl, Map<String, Object> params, Closure closure)

	@Override
	void doHandle(Account account, Login login, Map<String, Object> params, Closure closure) {
		handleList(account, login, params, closure)
	}
	
	/**
	 * By default this runs successClosure at once; an override can gate the listing, which
	 * proceeds only if successClosure is called.
	 */
	void checkConditions(Account account, Login login, Map<String, Object> params, Closure closure, Closure successClosure) {
		successClosure()
	}
		
	
	void handleList(Account account, Login login, Map<String, Object> params, Closure closure) {

		VitalServiceAsyncClient targetClient = getTargetService()

		
		Integer offset = params.offset
		Integer limit = params.limit

		String filter = params.filter
		// A null filter becomes empty, so missing, blank and whitespace-only filters all fail the
		// truth test below alike.
		if(filter != null) {
			filter = filter.trim()
		} else {
			filter = ''
		}
		
		String sortProperty = params.sortProperty
		String sortDirection = params.sortDirection
		
		log.info("${getFunctionName()} offset: ${offset}, limit: ${limit}, "
			+ "filter: ${filter}, sortProperty: ${sortProperty}, sortDirection: ${sortDirection} ")
		
		checkConditions(account, login, params, closure) {

			// Only a non-empty filter costs the extra count query; otherwise the count is left
			// null for onProjectionReady to fill in.
			if(filter) {
				
				//make reduced query - projection only; additional sorting should not be added
				VitalSelectQuery sq = createSelectQuery(account, login, params, true, filter)
	
				sq.projectionOnly = true
	
				targetClient.query(sq) { ResponseMessage rm ->
	
					if(VertxUtils.handleErrorResultList(closure, rm)) return
	 
					ResultList rl = rm.response
	
					onProjectionReady(account, login, params, closure, rl.totalResults)
				}	
				
			} else {
				
				onProjectionReady(account, login, params, closure, null)
				
			}
		
		}

	}


	void onProjectionReady(Account account, Login login, Map<String, Object> params, Closure closure, Integer globalTotalResults) {
		
		VitalServiceAsyncClient targetClient = getTargetService()

		String filter = params.filter
		if(filter != null) {
			filter = filter.trim()
		} else {
			filter = ''
		}

		Integer offset = params.offset
		Integer limit = params.limit
		String sortProperty = params.sortProperty
		String sortDirection = params.sortDirection
		
		// An empty sortProperty takes the subclass default, and the direction defaults to desc;
		// any direction other than 'desc' passes false.
		if(!sortProperty) {
			sortProperty = getDefaultSortPropertyURI()
		}
	
		if(!sortDirection) {
			sortDirection = 'desc'
		}
	
		List sortProperties = []
		
		if(sortProperty) {
			sortProperties.add(VitalSortProperty.getByPropertyName(sortProperty, sortDirection == 'desc'))
		}
	
		// A one- or two-character filter such as "ab" skips the page query and returns an empty
		// list with totalResults 0, while successes holds the projection count, or 0 if none was
		// taken.
		if(filter && filter.length() < 3 ) {
			
			log.warn("filter too short " + filter.length())
			
			ResultList rs = new ResultList()
			rs.totalResults = 0
			rs.offset = offset
			rs.limit = limit
			
			if(globalTotalResults == null) {
				globalTotalResults = 0
			}
			
			rs.status.successes = globalTotalResults
			
			closure.call(rs)
			return
		}
		
		VitalSelectQuery sq = createSelectQuery(account, login, params, false, filter)
		
		sq.projectionOnly = false
		sq.sortProperties = sortProperties
		// A missing offset defaults to 0 and a missing limit to 10, so empty params give the first
		// ten rows.
		sq.offset = (offset != null) ? offset : 0
		sq.limit = (limit != null) ? limit : 10

		targetClient.query(sq) { ResponseMessage rm ->

			if(VertxUtils.handleErrorResultList(closure, rm)) return
			  
			ResultList rl = rm.response
			
			// Without a filter the total comes from this page query's own totalResults.
			if(globalTotalResults == null) {
				globalTotalResults = rl.totalResults
			}
			
			rl.status.successes = globalTotalResults
			
			postProcessResults(rl, params, closure)
			
		}
	
	}
	
}
