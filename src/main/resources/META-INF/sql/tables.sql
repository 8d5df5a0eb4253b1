create table GuestEmail (
	screenName VARCHAR(75) not null primary key,
	email VARCHAR(254) null,
	identityNumber VARCHAR(75) null
);

create table LoyaltyAccount (
	loyaltyAccountId BIGINT not null primary key,
	uuid_ VARCHAR(75) null,
	userId BIGINT null,
	userName VARCHAR(75) null,
	email VARCHAR(254) null,
	phoneNumber VARCHAR(75) null,
	whatsappNumber VARCHAR(75) null,
	dob TIMESTAMP null,
	dobyear INTEGER,
	dobmonth INTEGER,
	dobday INTEGER,
	gender VARCHAR(1) null,
	firstName VARCHAR(75) null,
	middleName VARCHAR(75) null,
	lastName VARCHAR(75) null,
	address VARCHAR(255) null,
	cardNumber VARCHAR(75) null,
	distributionId VARCHAR(75) null,
	createDate TIMESTAMP null
);

create table Policy (
	policyId BIGINT not null primary key,
	policyNumber VARCHAR(75) null,
	userId BIGINT null,
	status VARCHAR(75) null,
	createDate TIMESTAMP null,
	effectiveDate TIMESTAMP null
);
