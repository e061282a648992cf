/*
 * Looks up a scanned barcode by sending HTTP queries to a list of parsers chosen by country and
 * barcode type from the API config, grouping the returned products per source in onlineResults,
 * and picking one ProductSummary for a ResultCallback. search calls queryAll, which resets all
 * per-search state, schedules a timeout and then either replays a cached result or fires the
 * queries. GoogleWebsiteParser callbacks feed collectOnlineResult, and parseLocalResult decodes
 * tagged local responses. Once no online parser is running, or after the timeout, implementSearch
 * chooses the product, prunes results by weight, queries reviews and local stores, caches and
 * notifies. With no result, a second round can search using the barcode's own country.
 */
package com.dranoria.barcode.search;

import android.os.Handler;
import android.os.Message;

import com.tormerio.analytics.HSAnalytics;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.network.http.async.HttpRequestClient;
import com.dranoria.barcode.CountryLookup;
import com.dranoria.barcode.LocalStoreFormatter.LocalStoreFormatter;
import com.dranoria.barcode.parser.AmazonParser;
import com.dranoria.barcode.parser.BaseParser;
import com.dranoria.barcode.parser.BestBuyParser;
import com.dranoria.barcode.parser.EbayParser;
import com.dranoria.barcode.parser.GoogleLocalStoreParser;
import com.dranoria.barcode.parser.GoogleWebsiteParser;
import com.dranoria.barcode.parser.ParserListener;
import com.dranoria.barcode.parser.PriceGrabberParser;
import com.dranoria.barcode.parser.SearchUPCParser;
import com.dranoria.commons.enums.BarcodeParserState;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.SearchEngine;
import com.dranoria.commons.enums.SearchEngineStatus;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.commons.util.http.BufferedResponseHandler;
import com.dranoria.commons.util.timer.TimedListener;
import com.dranoria.commons.util.timer.TimedNotifier;
import com.dranoria.history.BarcodeHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Base search function, it will initiate single search all libraries based on remote config weight, return product object to listener
 */
public class BarcodeSearch implements ParserListener, TimedListener {
	/**
	 * Replaced by resetSearch and cancelAll, which shut down the previous client's connection
	 * manager, so pending requests of an older search stop rather than report into new state.
	 */
	HttpRequestClient httpClient = new HttpRequestClient();
	/**
	 * One Timer is kept for the object's lifetime; each search schedules a fresh TimedNotifier on
	 * it instead of creating a new timer.
	 */
	Timer timer = new Timer();
	/**
	 * Scheduled in resetSearch and cancelled by cancelAll, by a cache hit in loadCache, or when a
	 * new search resets it.
	 */
	TimedNotifier timeoutTask = null;
	/**
	 * Read from remote config as a number of seconds; it is multiplied by 1000 when scheduled.
	 */
	int timeoutSeconds;

	/**
	 * Gates the whole result flow: Ready after a reset, DidGetResult once a product is chosen or
	 * loaded from cache, NoConnection after a failed Google website parse, and NoResult when
	 * nothing was found. implementSearch only runs from Ready or NoConnection.
	 */
	public SearchEngineStatus status;
	ResultCallback listener;
	/**
	 * Every parser instance created by queryAll, both online and local ones, in query-array order;
	 * entries whose class name is unknown are not added, so positions here need not match
	 * query-array indexes.
	 */
	ArrayList parsers;
	public ArrayList reviews;
	/**
	 * Keyed by each ProductInfo's author (its source name); each value holds that source's
	 * products, kept sorted by price as they arrive.
	 */
	public Map<String, ArrayList<ProductInfo>> onlineResults;
	/**
	 * Keyed by the online title of the first StoreInfo of a local response.
	 */
	public Map<String, ArrayList<ProductInfo>> localResults;
	/**
	 * Response handlers of local requests still outstanding; isQueryFinished("localStore") reports
	 * unfinished while it is non-empty. cancelAll sets it to null and resetSearch recreates it as
	 * a synchronized list.
	 */
	List localParsers;
	BufferedResponseHandler searchTask;
	String barcodeType;
	String barcode = "";
	/**
	 * Number of online entries at the front of the query array; entries at or past this index are
	 * local "Stores" entries appended after it was counted.
	 */
	int onlineRequestCount;
	boolean timedOut;
	String countryCode;
	int roundCount = 0;
	/**
	 * True for the search that uses the device's country; cleared by startSecondSearch so that
	 * later callbacks tagged round 1 are ignored.
	 */
	boolean firstRound;
	ProductSummary product;
	/**
	 * Controls both reading the cache in loadCache and writing the cache and history.
	 */
	boolean saveCache;
	
	/**
	 * Message code that the handler treats as a request to start the second round.
	 */
	final int secondRoundWhat = 10;
	
	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that constructs this
	 * object; the second round is moved off that thread by starting RefreshRunnable on a new
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == secondRoundWhat){
				// Stops every first-round request and parser before the second round begins, so
				// their late results cannot mix into the new state.
				release();
				Logger.logDebug("OUTPUT", "开始第二轮搜索");
				new Thread(new RefreshRunnable(BarcodeSearch.this)).start();
			}
		}
	};


	/**
	 * Returns the summary of the current search; resetSearch replaces the object on every search,
	 * so a held reference does not follow later searches.
	 */
	public ProductSummary getProduct() {
		return product;
	}

	public void setListener(ResultCallback aListener) {
		listener = aListener;
	}

	/**
	 * Marks the parser finished before collecting, so the isQueryFinished check inside
	 * collectOnlineResult already counts it as done.
	 */
	@Override
	public synchronized void onParsed(GoogleWebsiteParser aParser, int round) {
		Logger.logDebug("OUTPUT", "Google website parser is returned.");
		aParser.primaryResult = BarcodeParserState.HSBarcodeParserFinish;
		collectOnlineResult(aParser.getResultList(),round);
	}

	/**
	 * countryQueries is filled lazily from ScannerUtils.apiConfig on the first call; firstRound is
	 * set so the device country is used and the cache is consulted.
	 */
	public void search(String aBarcode,boolean shouldSaveCache) {
		if(countryQueries == null){
			countryQueries = ScannerUtils.apiConfig;
		}
		saveCache = shouldSaveCache;
		firstRound = true;
		Logger.logDebug("OUTPUT","search thread id:" + Thread.currentThread().getId());
		queryAll(aBarcode);
	}

	/**
	 * For "online", returns false while any parser in parsers is still Running; for "localStore",
	 * false while any local handler is pending; any other string returns true.
	 */
	public boolean isQueryFinished(String aParserType) {
		boolean anAnswer = false;
		int i;

		// This first loop only logs each parser's state; the decision is made by the loop below.
		if (aParserType.equals("online"))
			for (i = 0; i < parsers.size(); i++) {
				BaseParser aParser = (BaseParser) parsers.get(i);
				if (aParser.primaryResult == BarcodeParserState.HSBarcodeParserRunning) {
					Logger.logDebug("OUTPUT","check query did finish , " + aParser.getClass().getSimpleName() + "still running");
				} else
					Logger.logDebug("OUTPUT","check query did finish , " + aParser.getClass().getSimpleName() +"finished" );

			}

		if (aParserType.equals("online")) {
			for (i = 0; i < parsers.size(); i++) {
				BaseParser aParser = (BaseParser) parsers.get(i);
				if (aParser.primaryResult == BarcodeParserState.HSBarcodeParserRunning) {
					Logger.logDebug("OUTPUT","check query did finish , " + aParser.getClass().getSimpleName() + "still running");
					return anAnswer;
				}
			}
		} else if (aParserType.equals("localStore")) {
			if (localParsers != null && localParsers.size() != 0) {
				Logger.logDebug("OUTPUT","checking local store parser still running");
				return anAnswer;
			}

		}

		anAnswer = true;
		return anAnswer;
	}
	/**
	 * Maps a country code to a map that holds, per barcode type, a list of query entries with a
	 * "ClassName", plus an optional "Stores" list of local entries.
	 */
	Map countryQueries = null;
	/**
	 * Builds a copy of the configured list so removals and additions never change the shared
	 * config. The same inputs must give the same order, because parseLocalResult rebuilds the
	 * array to map a tag index back to its entry.
	 */
	List buildQueryArray(String aCountryCode, boolean useCount) {
		Logger.logDebug("OUTPUT","initQueryAPIArray called from thread:" + Thread.currentThread().getId());

		// Unknown or empty codes fall back to the "Other" entry, so a lookup by barcodeType is
		// always attempted on some country map.
		if (countryQueries.get(aCountryCode) == null
				|| aCountryCode.length() == 0)
			aCountryCode = "Other";

		Map countryQuery = (Map) countryQueries.get(aCountryCode);
		Logger.logDebug("OUTPUT",barcodeType);
		List queryArray = new ArrayList( (List) countryQuery.get(barcodeType));
		Logger.logDebug("OUTPUT","queryArray count:" + queryArray.size());

		Map config = RemoteConfig.getInstance().getConfigData();
		// With EnablePriceGrabber false, the PriceGrabber entry is dropped: for example [Amazon,
		// PriceGrabber, Ebay] becomes [Amazon, Ebay]. If several entries matched, only the last
		// one's index is removed.
		if (!(Boolean) ((Map) ((Map) config.get("Data")).get("Application"))
				.get("EnablePriceGrabber")) {
			Map priceGrabber = null;
			int priceGrabberIndex = -1;
			for (int i = 0; i < queryArray.size(); i++) {
				if (((String) ((Map) queryArray.get(i)).get("ClassName"))
						.equals("HSBarcodePriceGrabberParser")) {
					priceGrabber = (Map) queryArray.get(i);
					priceGrabberIndex = i;
				}
			}
			if (priceGrabber != null)
				queryArray.remove(priceGrabberIndex);

		}

		// The count is taken before the "Stores" entries are appended, which is what lets queryAll
		// tell online entries from local ones by index.
		if (useCount) {
			onlineRequestCount = queryArray.size();
			Logger.logDebug("OUTPUT","online request count:" + onlineRequestCount + " aCountryCode:" + aCountryCode + " _barcodeType " + barcodeType);
		}

		// Local store entries are added only when ScannerUtils.isReady and LocalStoreFormatter
		// supports the country.
		if (ScannerUtils.isReady) {
			if (LocalStoreFormatter
					.isLocalStoreSupported(aCountryCode)) {
				if (countryQuery.get("Stores") != null)
					queryArray.addAll((ArrayList) countryQuery.get("Stores"));
			}
		}

		return queryArray;

	}

	/**
	 * Cancels timers, requests and parsers through cancelAll, then cancels searchTask if one is
	 * set.
	 */
	public void release() {
		cancelAll();
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
	}

	@Override
	public void onParseFailed(GoogleWebsiteParser aParser, int round) {
		Logger.logDebug("OUTPUT", "Google website parser is failed.");
		aParser.primaryResult = BarcodeParserState.HSBarcodeParserFinish;

		if (isQueryFinished("online")
				&& status == SearchEngineStatus.HSSearchEngineStatusReady) {
			Logger.logDebug("OUTPUT","google website parser implementSearchAlgorithm");
			// A round-1 callback is ignored once a second round has started; otherwise
			// NoConnection is set so implementSearch keeps that status rather than changing it to
			// NoResult.
			if (round != 1||firstRound) {

				synchronized (status) {

					status = SearchEngineStatus.HSSearchEngineNoConnection;

				}
				implementSearch(round);
			}

		}
	}

	void queryAll(String aBarcode) {
		Logger.logDebug("OUTPUT","queryAllAPIWithBarcode called from thread:" + Thread.currentThread().getId());
		// All per-search state, including the timeout, is reset before the cache is tried; the
		// cache is read only in the first round and with the barcode as given.
		resetSearch();
		if (firstRound&&loadCache(aBarcode)) {
			HSAnalytics.getInstance().logSimpleEvent("Search_Cache_Used");
			Logger.logDebug("OUTPUT","cache exists");
		} else {
			Logger.logDebug("OUTPUT","no cache found");
			// A 13-digit code with a leading zero is cut to its 12-digit form, for example
			// "0012345678905" becomes "012345678905"; the shortened code is then used for the
			// type, the country and the queries.
			if (aBarcode.length() == 13
					&& aBarcode.indexOf("0") == 0)
				aBarcode = aBarcode.substring(1);

			barcode = aBarcode;
			barcodeType = CountryLookup.getProductType(aBarcode);

			// The first round queries for the device's country; the second uses the country that
			// CountryLookup derives from the barcode itself.
			if (firstRound){
				countryCode = ScannerUtils.getCountryCode();
			} else{
				 countryCode =  CountryLookup.getCountryCode(barcode);
				 Logger.logDebug("OUTPUT","country code changed to:" + countryCode);
			}

			// The round number travels with each request tag and parser callback so that stale
			// first-round responses can be told apart.
			int round = 1;
			if(!firstRound){
				round = 2;
			}

			List queryArray = buildQueryArray(countryCode, true);
			Logger.logDebug(
					"OUTPUT",
					"queryALLAPI called initQueryAPIArray, size:"
							+ queryArray.size());

			Logger.logDebug("OUTPUT","queryAPI array count:" + queryArray.size());

			for (int i = 0; i < queryArray.size(); i++) {
				String className = (String) ((Map) queryArray.get(i))
						.get("ClassName");
				Logger.logDebug("OUTPUT","queryArray:" + className);

				
				// For the Google entry, remote config MainSearchEngine (per country, else "Other")
				// decides the engine. If it names the Google website engine, a GoogleWebsiteParser
				// searches by itself and reports through onParsed or onParseFailed; otherwise the
				// entry falls through and becomes a GoogleLocalStoreParser request.
				if (className.equals("HSBarcodeGoogleParser")) {

					Map config = RemoteConfig.getInstance()
							.getConfigData();
					Map mainEngine = (Map) ((Map) config.get("Data"))
							.get("Application");
					Map engine = (Map) mainEngine.get("MainSearchEngine");

					int engineId = SearchEngine.SearchEngineGoogleWebsite
							.ordinal();
					int googleEngine = (((engine.get(countryCode) != null) ? (Integer) engine
							.get(countryCode) : (Integer) engine.get("Other")));

					if (googleEngine == engineId) {
						GoogleWebsiteParser googleWebsiteParser = new GoogleWebsiteParser();
						googleWebsiteParser.listener = this;
						googleWebsiteParser.primaryResult = BarcodeParserState.HSBarcodeParserRunning;
						googleWebsiteParser.startSearch(aBarcode, countryCode,handler,round);
						parsers.add(googleWebsiteParser);
						// The website parser was already added to parsers just above, so the loop
						// skips the shared code below it.
						continue;
					}

				}

				BaseParser aParser = null;

				if (className.equals("HSBarcodeAmazonParser")) {
					aParser = new AmazonParser();
				} else if (className.equals("HSBarcodeBestBuyParser"))
					aParser = new BestBuyParser();
				else if (className.equals("HSBarcodeEbayParser"))
					aParser = new EbayParser();
				else if (className.equals("HSBarcodeGoogleParser"))
					aParser = new GoogleLocalStoreParser();
				else if (className.equals("HSBarcodeGoogleWebsiteParser"))
					aParser = new GoogleWebsiteParser();
				else if (className.equals("HSBarcodePriceGrabberParser"))
					aParser = new PriceGrabberParser();
				else if (className.equals("HSBarcodeSearchUPCParser"))
					aParser = new SearchUPCParser();

				// An unknown ClassName is logged and skipped; it creates no parser and sends no
				// request.
				if (aParser == null) {
					Logger.logDebug("OUTPUT", className + " NOT FOUND");
					continue;
				}

				// Online requests are tagged "index round type" and mark primaryResult Running;
				// local requests are tagged "index type" with no round, mark secondaryResult, and
				// are tracked in localParsers.
				if (i < onlineRequestCount) {
					aParser.primaryResult = BarcodeParserState.HSBarcodeParserRunning;
					String newQuery = aParser.buildLookupUrl(aBarcode,
							countryCode, BarcodeParserType.HSBarcodeOnlineParser);
					// Each request sets a newly picked random user agent on the shared client
					// before it is sent.
					httpClient.setUserAgent(ScannerUtils.randomUserAgent());
					httpClient.get(newQuery,

					new SearchResponseHandler(this, String.format(
							"%d %d %d", i,round,BarcodeParserType.HSBarcodeOnlineParser.ordinal())));
					Logger.logDebug("OUTPUT",aParser.getClass().getSimpleName() + " added to online");
				}
				else {
					aParser.secondaryResult = BarcodeParserState.HSBarcodeParserRunning;
					String newQuery = aParser.buildLookupUrl(aBarcode,countryCode, BarcodeParserType.HSBarcodeLocalParser);
					
					Logger.logDebug("OUTPUT","local parser added:" + newQuery);
					httpClient.setUserAgent(ScannerUtils.randomUserAgent());
					SearchResponseHandler localresponse = new SearchResponseHandler(this, String.format(
							"%d %d", i,BarcodeParserType.HSBarcodeLocalParser.ordinal()));
					httpClient.get(newQuery,

							localresponse);
					localParsers.add(localresponse);
					Logger.logDebug("OUTPUT",aParser.getClass().getSimpleName() + " added local");

				}

				parsers.add(aParser);
			}
		}
	}

	@Override
	public void onTimeout(String aMethodName) {
		timedOut = true;
		if (status == SearchEngineStatus.HSSearchEngineStatusReady) {
			if (onlineResults.size() > 0) {
				Logger.logDebug("OUTPUT","timer activated and have res");
				Logger.logDebug("OUTPUT","implementSearch called in timer activated");
				implementSearch(firstRound ? 1 : 2);
			} else {
				Logger.logDebug("OUTPUT","timer activated and have no res");
				synchronized (barcode) {

					if (barcode.length() > 3) {
						if(firstRound){
							if(startSecondSearch()){
								return;
							}
						}

					}

				}

			}
		}
		
		Logger.logDebug("OUTPUT","times out");
	}

	/**
	 * Returns true only when saveCache is set, a cache entry exists and its summary has a
	 * non-empty title; an empty title counts as a miss and clears the online results already
	 * rebuilt.
	 */
	boolean loadCache(String aBarcode) {
		boolean anAnswer = false;
		if(saveCache){
			Logger.logDebug("OUTPUT","getting cache for barcode: " + aBarcode);

			Map cache = new CacheManager()
					.loadCache(aBarcode);
			if (cache != null) {
				anAnswer = true;
				ArrayList onlineArray = DataSaver.readList(cache,
						"onlineResult");
				// Rebuilds the source-keyed map from the flat cached list, appending to an
				// existing author's list or starting a new one.
				for (int i = 0; i < onlineArray.size(); i++) {
					ArrayList sameResults = null;
					if (onlineResults.get(((ProductInfo) onlineArray
							.get(i)).getAuthor()) != null) {
						sameResults = onlineResults
								.get(((ProductInfo) onlineArray.get(i)).getAuthor());
						sameResults.add(onlineArray.get(i));
						onlineResults.put(((ProductInfo) onlineArray.get(i))
								.getAuthor(), sameResults);
					} else {
						sameResults = new ArrayList();
						sameResults.add(onlineArray.get(i));
						onlineResults.put(((ProductInfo) onlineArray.get(i))
								.getAuthor(), sameResults);
					}
				}

				
				product = DataSaver.readObject((Map) cache
						.get("productSummary"));
				if (product.title.length() == 0) {
					anAnswer = false;
					ScannerUtils.clearMap(onlineResults);
					return anAnswer;
				}
				
				// A cache hit still records history and calls the listener in the same order as a
				// live search: online result, result changed, local result, reviews and image.
				BarcodeHistory.getInstance().saveHistory(product);
				status = SearchEngineStatus.HSSearchEngineDidGetResult;

				if (listener != null) {
					Logger.logDebug("OUTPUT","3.=====did receive online result=====");
					listener.onOnlineResult(this);
					listener.onOnlineResultChanged(this);
				}

				ArrayList localArray = DataSaver.readList(cache,
						"localResult");

				Logger.logDebug("OUTPUT","localArray size: " + localArray.size());

				for (int i = 0; i < localArray.size(); i++) {
					ArrayList sameResults = null;
					if (localResults
							.get(((StoreInfo) localArray.get(i)).getOnlineTitle()) != null) {
						sameResults = localResults
								.get(((StoreInfo) localArray.get(i)).getOnlineTitle());
						sameResults.add(localArray.get(i));
						localResults.put(((StoreInfo) localArray.get(i))
								.getOnlineTitle(), sameResults);
					} else {
						sameResults = new ArrayList();
						sameResults.add(localArray.get(i));
						localResults.put(((StoreInfo) localArray.get(i))
								.getOnlineTitle(), sameResults);
					}
				}

				if (listener != null)
					listener.onLocalResult(this);

				reviews = (ArrayList) cache.get("review");
				if (listener != null)
					listener.onReviewsLoaded(reviews);

				
				// The image comes from the app's files directory, for example
				// ".../HSBarcode_012345678905" when cachedImageName is that barcode, as
				// implementSearch sets it.
				if (listener != null && AppUtils.currentActivity != null) {
					listener.onProductImage(
							"file://"
									+ AppUtils.appContext.getFilesDir()
									+ "/HSBarcode_" + product.cachedImageName, true);
				}
				
				// No network answer is needed after a cache hit, so the timeout scheduled by
				// resetSearch is cancelled.
				timeoutTask.cancel();
			}
		}
		return anAnswer;
	}

	/**
	 * Synchronized because parser callbacks and the timeout may each try to end the search. It
	 * does nothing once a title exists, when the status is neither Ready nor NoConnection, or for
	 * a round-1 call during a second round.
	 */
	synchronized void implementSearch(int round) {
		int onlineCount = 0;
		if (product.title.length() > 0) {
			// 已经搜索有结果
			Logger.logError("OUTPUT","PRODUCT SEARCH ALGORITHM HAS SOMETHING WRONG!");
		} else if (status != SearchEngineStatus.HSSearchEngineStatusReady && status != SearchEngineStatus.HSSearchEngineNoConnection) {
			Logger.logError("OUTPUT","SEARCH ENGINE'S STATUS IS NOT CORRECT !");
		} else if (round != 1 || firstRound) {
			boolean shouldStartLocalSearch = false;
			
			synchronized (onlineResults) {
				if (onlineResults.size() > 0) {
					
					// 先采用按权重搜索
					Logger.logDebug("OUTPUT", "implement Search Al res");
					// Uses each source's first product (its cheapest, by the price sort) and keeps
					// the highest qualityWeight; starting at -1 lets any weight of 0 or more win
					// first. For qualities Amazon 3, Ebay 3, Google 1, whichever 3 the map yields
					// first sets the fields, the other only fills an empty description or image,
					// and 1 is ignored.
					Iterator iterator = onlineResults.entrySet().iterator();
					int totalWeight = -1;
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						ArrayList products = (ArrayList) entry.getValue();
						if (products.size() > 0) {
							ProductInfo item = (ProductInfo) products.get(0);
							if (item.qualityWeight > totalWeight) {
								Logger.logDebug("OUTPUT","主要搜索引擎: " + entry.getKey());
								totalWeight = item.qualityWeight;
								product.title = item.title;
								product.description = item.description;
								product.imageURL = item.imageURL;
								product.currencyCode = item.currencyCode;
								product.cachedImageName = barcode;
								product.barcode = barcode;
								product.barcodeType = "barcode";
								product.isFav = 0;
							} else if (item.qualityWeight == totalWeight) {
								if (product.description.length() == 0)
									product.description = item.description;
								if (product.imageURL.length() == 0)
									product.imageURL = item.imageURL;
							}
						}
					}

					synchronized (status) {
						status = SearchEngineStatus.HSSearchEngineDidGetResult;
					}

					if (listener != null){
						listener.onProductImage(product.imageURL,false);
					} 
					// After a product is chosen, each source is cut down to its highest-weight
					// items and then filtered against related sources.
					groupByWeight();
				} else {
					shouldStartLocalSearch = true;
				}
			}

			if (round == 1 && !firstRound)
				return;

			if(shouldStartLocalSearch) {
				Logger.logDebug("OUTPUT", "implement no res");
				synchronized (barcode) {
					// Here a second round needs more than 9 characters, while onTimeout only needs
					// more than 3. Without a second round the search ends with no result.
					if (barcode.length() > 9 && firstRound && startSecondSearch()) {
						// 正在搜索第二轮 , 无返回结果
						Logger.logDebug("OUTPUT", "second search started");
						return;
					} else {
						Logger.logDebug("OUTPUT", "implement no res no second round");

						// 不需要进行第二次搜索
						if (round != 1 || firstRound) {
							synchronized (status) {
								if (status != SearchEngineStatus.HSSearchEngineNoConnection) {
									// 更改主要引擎状态为没有结果
									status = SearchEngineStatus.HSSearchEngineNoResult;
								}
							}

							Logger.logDebug("OUTPUT","1.=====did receive online result=====");
							if (listener != null)
								listener.onOnlineResult(this);
						}
					}
				}
			}

			Logger.logDebug("OUTPUT","getting online count");
			ArrayList reviewArray = null;
			synchronized (onlineResults) {
				// Totals products across all sources for onelineCount and takes the Amazon list,
				// if any, as the source for reviews.
				Iterator iterator = onlineResults.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					ArrayList products = (ArrayList) entry.getValue();
					onlineCount = onlineCount + products.size();
					if (((String) entry.getKey()).equals("Amazon")) {

						reviewArray = products;
						
					}
				}
				product.onelineCount = onlineCount;
			}
			
			
			// 查询评论
			if (reviewArray == null) {
				reviewArray = new ArrayList();

			}
			queryReviews(reviewArray);

			// Local stores follow the device's country here, even in the second round.
			if (ScannerUtils.isReady) {
				if (LocalStoreFormatter
						.isLocalStoreSupported(ScannerUtils.getCountryCode()))
					queryLocalStores();
			}

			if (onlineResults.size() > 0) {
				if (saveCache) {
					Logger.logDebug("OUTPUT", "saving cache from implementSearchAlgorithm");
					CacheManager.saveCache(this);
				}
			}

			Logger.logDebug("OUTPUT", "saving to history");
			// With no chosen product, the summary is labelled with the barcode itself so the
			// history entry still has a title.
			if (status != SearchEngineStatus.HSSearchEngineDidGetResult) {
				product.barcode = barcode;
				product.barcodeType = "barcode";
				product.isFav = 0;
				product.title = barcode;
			}

			
			Logger.logDebug("OUTPUT","saving ");

			if (saveCache) {
				BarcodeHistory.getInstance().saveHistory(product);
			}
			
			Logger.logDebug("OUTPUT","round check," + firstRound);
			if (round == 1 && !firstRound) {
				return;
			}

			Logger.logDebug("OUTPUT", "handler null check");
			if (listener != null) {

				Logger.logDebug("OUTPUT", "2.=====did receive online result=====");
				listener.onOnlineResult(this);
				listener.onOnlineResultChanged(this);
				Logger.logDebug("OUTPUT","barcodeSearchEngineOnlineResultDidChange");
			}
		}
	}

	/**
	 * Requests reviews from the first Amazon item's review URL, tagged "Review 3". Otherwise
	 * reviews becomes a one-element list holding "No Review" and the listener is told, but only
	 * when a listener is set.
	 */
	private void queryReviews(ArrayList reviewArray) {
		
		Logger.logDebug("OUTPUT","review query started, review array size: " + reviewArray.size());

		if (reviewArray.size() > 0
				&& ((ProductInfo) reviewArray.get(0)).getSource().equals("Amazon")) {
			String reviewURL = ((ProductInfo) reviewArray.get(0))
					.getReviewURL();
			Logger.logDebug("OUTPUT", "Amazon Review URL: " + reviewURL);

			httpClient.setUserAgent(ScannerUtils.randomUserAgent());
			httpClient.get(reviewURL, new SearchResponseHandler(this, "Review 3"));
		} else if (listener != null) {
			ArrayList noReviews = new ArrayList();
			noReviews.add("No Review");
			reviews = noReviews;
			listener.onReviewsLoaded(reviews);
		}
	
	}

	/**
	 * The first token of the tag is the query-array index set in queryAll; the array is rebuilt
	 * for the same countryCode so that index finds the same entry. For example
	 * "HSBarcodeAmazonParser" loads the class AmazonParser from BaseParser's package by
	 * reflection.
	 */
	void parseLocalResult(String tagInfo,String data) {
		String[] tagParts = tagInfo.split(" ");

		int tag = Integer.valueOf(tagParts[0]);

		List queryArray = buildQueryArray(countryCode, false);

		Logger.logDebug("OUTPUT","parser local called initQueryAPIArray, size:" + queryArray.size());

		Map urlDic = (Map) queryArray.get(tag);
		String parserName = (String) urlDic.get("ClassName");

		String fullName = BaseParser.class.getPackage().getName() + "."
				+ parserName.substring("HSBarcode".length());
		try {
			BaseParser aParser = (BaseParser) Class.forName(fullName)
					.newInstance();
			ArrayList resultArray = aParser.parseResponse(data,BarcodeParserType.HSBarcodeLocalParser);
			Logger.logDebug("OUTPUT","local result count:" + resultArray.size());
			// Local results are stored only when some online result exists. Any failure, such as a
			// class that cannot load or a bad index, is printed and the response is dropped.
			if (resultArray.size() > 0 && onlineResults.size() > 0) {
				Logger.logDebug("OUTPUT","start to save localStore, key = " + ((StoreInfo) resultArray.get(0)).getOnlineTitle());
				synchronized (localResults) {
					localResults.put(((StoreInfo) resultArray.get(0))
							.getOnlineTitle(), resultArray);
				}
				
				if (saveCache) {
					
					if (product.barcode != "" && product.barcode != null) {
						Logger.logDebug("OUTPUT", "saving cache from parseLocalResult");
						CacheManager.saveCache(this);
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Merges one parser's products into onlineResults by author, then either reports at once after
	 * a timeout or ends the search when it was the last online parser.
	 */
	void collectOnlineResult(ArrayList resultArray, int round) {
		Logger.logDebug("OUTPUT","thread collecting online Result");

		if (resultArray.size() > 0) {

			synchronized (onlineResults) {

				for (int i = 0; i < resultArray.size(); i++) {
					ProductInfo item = (ProductInfo) resultArray.get(i);

					if (onlineResults.get(item.getAuthor()) != null) {
						ArrayList sameResults = onlineResults
								.get(item.getAuthor());
						sameResults.add(item);

						// keep results of the same source ordered by price
						Collections.sort(
								sameResults, new Comparator<ProductInfo>() {
									public int compare(ProductInfo first,
											ProductInfo second) {
										return (int) (first.getPrice() - second
												.getPrice());
									}
								});

						onlineResults.remove(item.getAuthor());

						onlineResults.put(item.getAuthor(), sameResults);
					} else {
						ArrayList sameResults = new ArrayList();
						sameResults.add(item);
						onlineResults.put(item.getAuthor(), sameResults);
					}

				}
			}

		}

		// After the timeout, each late result selects a product if none was chosen yet, recounts,
		// rewrites the cache and sends onOnlineResultChanged so the listener sees additions.
		if (timedOut) {
			if (status == SearchEngineStatus.HSSearchEngineStatusReady) {
				if (onlineResults.size() > 0) {

					Logger.logDebug("OUTPUT","implementSearch called in parser finished and timeout");

					implementSearch(round);

				}

			}

			synchronized (onlineResults) {
				int count = 0;

				Iterator iterator = onlineResults.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();

					ArrayList products = (ArrayList) entry.getValue();
					count = count + products.size();

				}

				product.onelineCount = count;
			}

			if (onlineResults.size() > 0) {
				
				if (saveCache) {
					Logger.logDebug("OUTPUT", "saving cache from collectOnlineResult");
					CacheManager.saveCache(this);
				}
				
			}

			if (listener != null)
				listener.onOnlineResultChanged(this);
		}

		// The normal end: no online parser is still Running and nothing has moved the status away
		// from Ready.
		if (isQueryFinished("online")
				&& status == SearchEngineStatus.HSSearchEngineStatusReady) {
			Logger.logDebug("OUTPUT","implementSearch called in parser finished");
			implementSearch(round);
		}
		
		Logger.logDebug("OUTPUT","thread finished collecting online Result");

	}

	/**
	 * Each {key, weight} entry from groupByWeight removes lower-weight items from sources whose
	 * name contains, or is contained in, the key (ignoring case). For example key "Amazon" with
	 * weight 3 and source "AmazonUK" at weight 2 drops all of AmazonUK. Names that only partly
	 * match are skipped unless either weight is 2.
	 */
	private void filterByWeight(ArrayList weightArray) {

		// Edits go to a copy so the iteration over onlineResults is never changed underneath it;
		// the copy replaces the contents at the end.
		Map<String, ArrayList<ProductInfo>> tempResult = new HashMap(
				onlineResults);

		for (int i = 0; i < weightArray.size(); i++) {

			Map dic = (Map) weightArray.get(i);

			int weight = (Integer) dic.get("weight");
			String indexString = (String) dic.get("key");

			Iterator iterator = onlineResults
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String source = (String) entry.getKey();
				ArrayList searchedResult = (ArrayList) entry.getValue();

				if (searchedResult.size() == 0)
					continue;

				ProductInfo item = (ProductInfo) searchedResult.get(0);

				if (item.sourceWeight == weight) {
					continue;
				}

				if (indexString.toLowerCase().indexOf(source.toLowerCase()) != -1
						|| source.toLowerCase().indexOf(indexString.toLowerCase()) != -1) {

					if (!source.toLowerCase().equals(indexString.toLowerCase())
							&& item.sourceWeight != 2 && weight != 2) {
						continue;
					}

					ArrayList tempArray = new ArrayList(searchedResult);
					for (int j = 0; j < searchedResult.size(); j++) {
						item = (ProductInfo) searchedResult.get(j);
						if (item.getSourceWeight() < weight)
							tempArray.remove(item);
					}
					if (tempArray.size() == 0)
						tempResult.remove(source);
					else
						tempResult.put(source, tempArray);
				}
			}
		}

		onlineResults.clear();
		onlineResults.putAll(tempResult);

	}

	/**
	 * Cancels the timeout, shuts down the old client's connections on a separate thread and
	 * installs a new client. It then drops local handlers and marks every parser finished, also
	 * cancelling Google website parsers.
	 */
	private void cancelAll() {

		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}

		final HttpRequestClient oldClient = httpClient;
		new Thread(new Runnable() {
			public void run() {
				oldClient.getHttpClient().getConnectionManager().shutdown();
			}
		}).start();

		httpClient = new HttpRequestClient();

		if (localParsers != null) {
			synchronized (localParsers) {
				localParsers.clear();
				localParsers = null;
			}

		}

		for (int i = 0; i < parsers.size(); i++) {

			if(parsers.get(i) instanceof GoogleWebsiteParser){
				((GoogleWebsiteParser)parsers.get(i)).cancel();
			}
			
			((BaseParser)parsers.get(i)).primaryResult = BarcodeParserState.HSBarcodeParserFinish;
			
		}
		

	}

	/**
	 * Starts a second round only when the barcode maps to a country that is known and differs from
	 * the device's. firstRound is cleared at once, before the handler runs, so later round-1
	 * callbacks are filtered out.
	 */
	private boolean startSecondSearch() {
		
		if(!ScannerUtils.getCountryCode().equals(CountryLookup.getCountryCode(barcode)) && CountryLookup.getCountryCode(barcode) != null){
			Message message = new Message();
			message.what = secondRoundWhat;
			handler.sendMessage(message);
			Logger.logDebug("OUTPUT","sending second search message");
			firstRound = false;
			return true;
		}
		return false;
	}

	/**
	 * Must run first in every query: status back to Ready, a timeout of the configured seconds
	 * (for example 15 becomes 15000 ms), a new client, and empty collections and summary.
	 */
	private void resetSearch() {

		status = SearchEngineStatus.HSSearchEngineStatusReady;
		onlineRequestCount = 0;
		timedOut = false;

		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		timeoutTask = new TimedNotifier(this, "connectionTimesout");
		Map configDic = (Map) ((Map) RemoteConfig.getInstance()
				.getConfigData().get("Data")).get("Application");
		timeoutSeconds = (Integer) configDic
				.get("BarcodeSearchEngineTimeoutDuration");
		timer.schedule(timeoutTask, timeoutSeconds * 1000);

		parsers = new ArrayList();

		// Here the old client is shut down on the calling thread, unlike in cancelAll.
		httpClient.getHttpClient().getConnectionManager().shutdown();

		httpClient = new HttpRequestClient();
		httpClient.setTimeout(60000);

		localParsers = Collections.synchronizedList(new ArrayList());

		reviews = new ArrayList();
		onlineResults = new HashMap();
		localResults = new HashMap();

		product = new ProductSummary();
	}

	/**
	 * For each local-store rule of the device's country, sends one Google local search per
	 * matching online source, so a rule that matches two sources sends two requests. Tags here
	 * start with the store name rather than an index.
	 */
	private void queryLocalStores() {
		Logger.logDebug("OUTPUT", "start Google local search");
		ArrayList localArray = LocalStoreFormatter
				.getLocalStoreFomatterWithCountryCode(ScannerUtils.getCountryCode());

		Logger.logDebug("OUTPUT", "localStore array size:" + localArray.size());

		synchronized (onlineResults) {
			Iterator iterator = onlineResults.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Logger.logDebug("OUTPUT", "result dic local store name:" + entry.getKey());
			}

			for (int i = 0; i < localArray.size(); i++) {
				Map dic = (Map) localArray.get(i);
				String localMatch = (String) dic.get("Name");

				Iterator resultIterator = onlineResults.entrySet().iterator();
				while (resultIterator.hasNext()) {
					Map.Entry entry = (Map.Entry) resultIterator
							.next();
					if (CountryLookup.matchesRule(dic, (String) entry
							.getKey())) {
						GoogleLocalStoreParser googleLocalStoreParser = new GoogleLocalStoreParser();
						String onlineQuery = googleLocalStoreParser
								.buildLocalStoreUrl(localMatch);
						
						httpClient.setUserAgent(ScannerUtils.randomUserAgent());
						SearchResponseHandler response = new SearchResponseHandler(
								this,
								String.format(
										"%s %d",
										localMatch,
										BarcodeParserType.HSBacodeGoogleLocalParser
												.ordinal()));
						httpClient.get(onlineQuery, response);
						localParsers.add(response);

					}
				}
			}
		}
	}

	/**
	 * Keeps, per source, only the items with the highest sourceWeight. For weights [1, 3, 3, 2] it
	 * keeps the two items of weight 3 and records entries for weights 1 and 3, one each time a
	 * higher weight appears. Items of weight 0 are kept without an entry, and sources with only
	 * negative weights are dropped.
	 */
	private void groupByWeight() {
		Map<String, ArrayList<ProductInfo>> tempDict = new HashMap();

		ArrayList weightArray = new ArrayList();

		Iterator iterator = onlineResults.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			ArrayList tempArray = (ArrayList) entry.getValue();
			ArrayList searchArray = new ArrayList();
			int weight = 0;
			for (int j = 0; j < tempArray.size(); j++) {
				ProductInfo item = (ProductInfo) tempArray.get(j);
				if (item.getSourceWeight() > weight) {
					weight = item.getSourceWeight();
					searchArray.clear();
					searchArray.add(item);
					Map resultDic = new HashMap();
					resultDic.put("key", entry.getKey());
					resultDic.put("weight", weight);
					weightArray.add(resultDic);
				} else if (item.getSourceWeight() == weight) {
					searchArray.add(item);
				}
			}

			if (searchArray.size() == 0)
				continue;

			tempDict.put((String) entry.getKey(), searchArray);
		}

		// The grouped results replace the map's contents, and the recorded weights then drive
		// filterByWeight across sources.
		onlineResults.clear();
		onlineResults.putAll(tempDict);
		filterByWeight(weightArray);
	}
}
