-- The client's database, on the old standard version with its own changes.
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Customer', 'F', 'form Customer' + CHAR(10) + 'field Name' + CHAR(10) + 'field Phone');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Order', 'F', 'form Order' + CHAR(10) + 'field Number' + CHAR(10) + 'field Date' + CHAR(10) + 'field Total (with tax)');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('xxOrder_Upd', 'T', 'on update Order' + CHAR(10) + 'set Total = 1');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Nightly', 'A', 'agent Nightly' + CHAR(10) + 'run at 02:00');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Cleanup', 'S', 'script Cleanup');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Export', 'S', 'script Export');
-- A menu five levels deep whose last item opens the Order form; each menu is also an object.
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mTop', 'N', 'menu Top');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mSales', 'N', 'menu Sales');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mOrders', 'N', 'menu Orders');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mEntry', 'N', 'menu Entry');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mOrderForm', 'N', 'menu Order Form');
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, active, alwaysOpen) VALUES ('mTop', 'Top', NULL, 1, 0);
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, active, alwaysOpen) VALUES ('mSales', 'Sales', 'mTop', 1, 0);
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, active, alwaysOpen) VALUES ('mOrders', 'Orders', 'mSales', 1, 0);
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, active, alwaysOpen) VALUES ('mEntry', 'Entry', 'mOrders', 1, 0);
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, ClickAction, ClickItem, active, alwaysOpen) VALUES ('mOrderForm', 'Order Form', 'mEntry', 'Form', 'Order', 1, 0);
-- An older menu item for the same form, no longer active.
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('mOldOrderForm', 'N', 'menu Old Order Form');
INSERT INTO Mnu (Mnu, MnuName, ParentMnu, ClickAction, ClickItem, active, alwaysOpen) VALUES ('mOldOrderForm', 'Old Order Form', 'mEntry', 'Form', 'Order', 0, 0);
