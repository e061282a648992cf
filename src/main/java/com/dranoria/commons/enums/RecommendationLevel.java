/*
 * A none value followed by three numbered recommendation levels.
 */
package com.dranoria.commons.enums;

public enum RecommendationLevel {
    SearchEngineRecommendationNone,
    SearchEngineRecommendationLevel1,
    SearchEngineRecommendationLevel2,
    SearchEngineRecommendationLevel3,
}
