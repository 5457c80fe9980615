-- Old standard version (10.0) of the example.
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Customer', 'F', 'form Customer' + CHAR(10) + 'field Name' + CHAR(10) + 'field Phone');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Order', 'F', 'form Order' + CHAR(10) + 'field Number' + CHAR(10) + 'field Date' + CHAR(10) + 'field Total');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('xxOrder_Upd', 'T', 'on update Order' + CHAR(10) + 'set Total = 0');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Nightly', 'A', 'agent Nightly' + CHAR(10) + 'run at 02:00');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Cleanup', 'S', 'script Cleanup');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt, ObjEfdDt) VALUES ('Cleanup', 'S', 'script Cleanup, retired', '2020-01-01');
