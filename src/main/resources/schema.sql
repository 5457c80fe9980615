-- The tables of the product's database that TextMerge and ReportGenerator use, with only the
-- columns they use. Every object is one Obj row (ObjEfdDt NULL while it is current); menus are Mnu rows.
CREATE TABLE Obj (
    Obj      NVARCHAR(100) NOT NULL,
    ObjTyp   NCHAR(1)      NOT NULL,
    ObjEfdDt DATETIME      NULL,
    ObjTxt   NVARCHAR(MAX) NULL
);

CREATE TABLE Mnu (
    Mnu         NVARCHAR(100) NOT NULL,
    MnuName     NVARCHAR(100) NULL,
    ParentMnu   NVARCHAR(100) NULL,
    ClickAction NVARCHAR(50)  NULL,
    ClickItem   NVARCHAR(100) NULL,
    active      INT           NULL,
    alwaysOpen  INT           NULL,
    MnuEfdDt    DATETIME      NULL
);
