-- The SCIM tables, with the columns that the service's SQL names.
CREATE TABLE IF NOT EXISTS sccconfig (ftpPath VARCHAR(255));
CREATE TABLE IF NOT EXISTS sociallisteners (tenantid BIGINT, ipaddress VARCHAR(64), rules INT);
CREATE TABLE IF NOT EXISTS resources_type (id INT PRIMARY KEY, type VARCHAR(64));
CREATE TABLE IF NOT EXISTS tenant_resources (tenantId BIGINT, resource_type INT, current_server INT);
CREATE TABLE IF NOT EXISTS profiles (id BIGINT PRIMARY KEY, tenantid BIGINT, name VARCHAR(255),
  nbaFileName VARCHAR(255), rulesFileName VARCHAR(255), deletionTime BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS dispositions (id BIGINT PRIMARY KEY, tenantId BIGINT, disposition VARCHAR(255), isClose INT);
CREATE TABLE IF NOT EXISTS attributes (attId BIGINT PRIMARY KEY, tenantId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS attributesvalues (attvalueId BIGINT PRIMARY KEY, attId BIGINT, attributevalue VARCHAR(255));
CREATE TABLE IF NOT EXISTS author (id BIGINT PRIMARY KEY, name VARCHAR(255), influenceScore INT, enterpriseScore INT,
  timezone VARCHAR(64), locale VARCHAR(64), locationName VARCHAR(255));
CREATE TABLE IF NOT EXISTS socialitems (id BIGINT PRIMARY KEY, tenantid BIGINT, profileId BIGINT, personId BIGINT,
  socialItemId VARCHAR(255), url VARCHAR(1024), title VARCHAR(1024), publicationId VARCHAR(255),
  authorAccount VARCHAR(255), datePublished VARCHAR(64), mediatype INT, author VARCHAR(255),
  influenceScore DOUBLE, relevancy DOUBLE DEFAULT 0, startTime BIGINT, workedById BIGINT,
  dispositionId BIGINT, dispositionTime BIGINT, wasResponded INT DEFAULT 0, resDate BIGINT DEFAULT 0,
  gotAuthor INT, sentiment INT, source VARCHAR(64));
CREATE TABLE IF NOT EXISTS socialitemsdata (id BIGINT PRIMARY KEY, fullData TEXT, replyData TEXT);
-- The manual values are text: the service reads a number, or takes the automatic score for NULL or 'null'.
CREATE TABLE IF NOT EXISTS socialitemstags (socialItemId BIGINT PRIMARY KEY, manualSentiment VARCHAR(32),
  sentimentScore DOUBLE, manualSpam VARCHAR(32), spamScore DOUBLE, manualIssue VARCHAR(32), autoIssue BIGINT,
  detectedIssue INT);
CREATE TABLE IF NOT EXISTS clusters (id BIGINT PRIMARY KEY, name VARCHAR(255), tag VARCHAR(255), classification VARCHAR(255));
CREATE TABLE IF NOT EXISTS itemsdispositions (id BIGINT, tenantId BIGINT, dispositionId BIGINT, userId BIGINT, updateTime BIGINT);
CREATE TABLE IF NOT EXISTS agentnextaction (itemId BIGINT, guvnor VARCHAR(255), action VARCHAR(1024), ctime BIGINT,
  profileId BIGINT, tenantId BIGINT);
CREATE TABLE IF NOT EXISTS automatedrules (itemId BIGINT, priority INT, postTag VARCHAR(255), ctime BIGINT,
  profileId BIGINT, tenantId BIGINT);
CREATE TABLE IF NOT EXISTS itemsAttributes (itemId BIGINT, attributeId BIGINT, attributeValue BIGINT);
